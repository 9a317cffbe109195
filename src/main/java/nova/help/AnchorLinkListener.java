package nova.help;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * A HyperlinkListener that scrolls the help window to an in-page anchor
 * when a link starting with "#" is activated.
 */
class AnchorLinkListener implements HyperlinkListener
{
	final HelpWindow owner;
 
  AnchorLinkListener(HelpWindow owner)
	{
		this.owner = owner;
	}
 
  /**
   * Scrolls to the anchor named by an activated "#" link.
   */
  @Override
  public void hyperlinkUpdate(HyperlinkEvent e)
	{
    // Only clicks act. ENTERED and EXITED events are ignored, as are links not starting with "#".
    if (HyperlinkEvent.EventType.ACTIVATED == e.getEventType())
		{
      String desc = e.getDescription();
      if (null != desc && desc.startsWith("#")) {
      	// "#usage" scrolls to the anchor named "usage".
      	String anchor = desc.substring(1);
      	owner.editorPane.scrollToReference(anchor);
      }
    }
  }
}
