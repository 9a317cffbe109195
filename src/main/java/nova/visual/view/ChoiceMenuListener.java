/*
 * Turns a pick in the choice menu into a document change by matching the item's action command
 * against the document's output names.
 */
package nova.visual.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

class ChoiceMenuListener implements ActionListener {
	final MenuNodeView view;
	
	ChoiceMenuListener(MenuNodeView view) {
		this.view = view;
	}
	
	@Override
    public void actionPerformed(ActionEvent e) {
		int i=0;
    	// Index i follows the same order buildChoiceMenu uses. The first equal name wins, and when
    	// no name matches, nothing happens.
    	for (String name : (List<String>) view.getDocument().getOutputNames()) {
	    	if (e.getActionCommand().equals(name)) {
	    		view.getFrame().getConsole().stopSim(); 
	    		view.getDocument().notifyChanged(i);
	    		break;
	    	}
	    	i++;
	    }
    }
}
