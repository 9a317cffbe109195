package nova.visual.view;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ChipMouseHandler extends MouseAdapter {
    final ChipCanvas canvas;

    ChipMouseHandler(ChipCanvas com)
    {
    	canvas = com;
    }
    
    public @Override void mouseMoved(MouseEvent e)
	{
		if(canvas.labels == null)
			return;
		
		// check if near right or left label
		int x = e.getX();
		int y = e.getY();

		boolean left = (x < canvas.getWidth()/2);
		int sel = -1;
		
		// Only the outer 10 px on each side count as a pin area. Elsewhere the tooltip is cleared.
		if(left && x > 10 || !left && x<canvas.getWidth()-10) {
			// update hover info as region
			canvas.setHover(left, -1);
			return;
		}
		
		int lim = left ? canvas.owner.leftCount : canvas.owner.rightCount;
		for(int i = 0; i < lim; i++)
		{
			// Pin i covers y from 10*i up to, not including, 10*i + 10, so y = 17 selects pin 1.
			if(y >= 5+i*10-5 && y < 5+i*10+5)
			{
				sel = i;
				break;
			}
			
		}

		// update hover info
		canvas.setHover(left, sel);
	}
}
