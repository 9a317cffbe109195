package nova.visual.nav.dnd;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.TransferHandler;

import nova.visual.util.ViewPanel;

/**
 * Accepts a model name dragged from the model tree and dropped on a block's panel. The panel binds
 * itself to the named model through placeNamed, given the drop point in panel coordinates.
 */
public class ArrayTransferHandler extends TransferHandler {

	@Override
	public boolean canImport(TransferSupport support) {
		return support.isDrop() && support.getComponent() instanceof ViewPanel
				&& support.isDataFlavorSupported(DataFlavor.stringFlavor);
	}

	@Override
	public boolean importData(TransferSupport support) {
		if (!canImport(support)) return false;
		String name;
		try {
			name = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
		} catch (UnsupportedFlavorException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		Point p = support.getDropLocation().getDropPoint();
		((ViewPanel) support.getComponent()).placeNamed(name.trim(), p);
		return true;
	}
}
