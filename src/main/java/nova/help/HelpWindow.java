package nova.help;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

/**
 * A simple window that shows an HTML help page.
 */
public class HelpWindow extends JFrame {

	// Default window size
	private static int defaultWidth = 700;
	private static int defaultHeight = 500;
	
	JEditorPane editorPane = new JEditorPane();

	public HelpWindow(String title, int x, int y) {
		initLayout(title, x, y);
	}
	
	/**
	 * Calculates the x & y position of the window from its parent's bounds.
	 * 
	 * @param parent
	 */
	public HelpWindow(String title, JFrame parent) {
		// Centred on the parent: a parent at x=100 with width 1000 gives 100 + (1000 - 700) / 2 =
		// 250; y works the same way with the 500-pixel height.
		int x = parent.getX() + (parent.getWidth() - defaultWidth) / 2;
		int y = parent.getY() + (parent.getHeight() - defaultHeight) / 2;
		initLayout(title, x, y);
	}

	private void initLayout(String title, int x, int y) {
		setTitle(title);
		setLocation(x,y);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setSize(new Dimension(defaultWidth, defaultHeight));
		setAlwaysOnTop(true);
		
		editorPane.setMargin(new Insets(10, 10, 10, 10));
		editorPane.setEditorKit(JEditorPane.createEditorKitForContentType("text/html"));
		editorPane.setEditable(false);
		// In-page "#" links are handled by AnchorLinkListener, which scrolls this pane.
		editorPane.addHyperlinkListener(new AnchorLinkListener(this));
		
		getContentPane().add(new JScrollPane(editorPane),BorderLayout.CENTER);		
	}
	
	public void showPage(String pageName) throws IOException {
		System.out.println(pageName);
		// new URL throws MalformedURLException, an IOException, when pageName is not a full URL.
		editorPane.setPage(new URL(pageName));
	}
	
}
