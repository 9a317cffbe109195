package nova.help;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Hashtable;

import javax.swing.JFrame;

import nova.common.HelpSource;
import nova.xml.HelpXmlReader;
import nova.xml.PrimopDoc;

/**
 * Manages links to the help page for Nova.
 *
 * The mapping from keys to help URLs is read from help.xml.
 */
public class HelpLinks implements HelpSource {

	/**
	 * Both maps stay empty until loadHelpIndex succeeds, so every lookup falls back to the default
	 * pages.
	 */
	private static Hashtable urlMap = new Hashtable();
	private static Hashtable primopEntries = new Hashtable();
	
	/**
	 * Loads filenames and URLs from resources/help.xml.
	 * 
	 */
	public static void loadHelpIndex() {
		// A missing resource or a parse error is only printed, and the maps keep their previous
		// contents.
		try {
			InputStream instr = HelpLinks.class.getResourceAsStream("resources/help.xml");
			BufferedReader bis = new BufferedReader( new InputStreamReader(instr) );
			HelpXmlReader  helpXmlReader = new HelpXmlReader(bis);
			urlMap = helpXmlReader.getUrlMap();
			primopEntries = helpXmlReader.getPrimopEntries();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *Opens the help page for the given key in a default browser.
	 *@param key The ID of the calling class, component, etc.
	 */
	public static void openHelpPage(String key, JFrame nvf) {
		// Hashtable rejects null keys, so a null key has to return before the lookup.
		if (key == null)
			return;

		String url = (String) urlMap.get(key);

		if (url == null || url.isEmpty())
			url = "http://wiki.example/";

		showPage(url, key, nvf);
	}

	/**
	 *Opens the help page for given primitive operators/properties in a default browser.
	 *@param key The name of the primop
	 */
	public static void openPrimopHelp(String key, JFrame nvf) {
		if (key == null)
			return;

		PrimopDoc doc = (PrimopDoc) primopEntries.get(key);
		
		// Unknown names and entries without a URL both open the general primop page.
		String url = "";
		if (doc != null) {
			url = doc.getUrl();
		}
		
		if (url == null || url.isEmpty()) {
			url = "http://wiki.example/index.php/Primitive_Operators_and_Properties";
		} 
		showPage(url, key, nvf);
	}

	/**
	 * Opens a web address in the default browser, and a page that comes with the program (an
	 * address without a scheme, relative to this class) in a help window over the frame.
	 */
	private static void showPage(String url, String title, JFrame nvf) {
		try {
			if (URI.create(url).getScheme() == null) {
				HelpWindow window = new HelpWindow(title, nvf);
				window.showPage(HelpLinks.class.getResource(url).toString());
				window.setVisible(true);
			}
			else {
				Desktop.getDesktop().browse(URI.create(url));
			}
		} 
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
