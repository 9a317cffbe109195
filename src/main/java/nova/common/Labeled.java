package nova.common;

import java.awt.Color;

/**
 * A source of values over time that displays and plugins read: the run-time components and the
 * document elements that stand for them.
 */
public interface Labeled
{
	Object getValue(double time);
	Object getValue(double time, int pin);
	Color getColor();
	void setColor(Color color);
	int getPinType(int pin);
}
