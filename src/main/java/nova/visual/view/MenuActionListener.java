/*
 * Handles the block popup menu. Every command first stops the simulation; the first menu label
 * then opens the code name editor and the second the properties dialog, while any other command
 * does nothing more.
 */
package nova.visual.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MenuActionListener implements ActionListener
{
    final BlockView owner ;

    MenuActionListener(BlockView owner)
    {
        this.owner = owner ;
    }


    @Override
    public void actionPerformed(ActionEvent e)
    {
        owner.getFrame().getConsole().stopSim() ;
        String s = e.getActionCommand() ;

        if (s.equals(BlockView.MENU_LABELS[0]))
        {
            owner.editName() ;
        }
        else if (s.equals(BlockView.MENU_LABELS[1]))
        {
            owner.showPropertiesDialog() ;
        }
    }

}
