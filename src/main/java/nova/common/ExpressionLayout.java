package nova.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nova.script.Engine;

/**
 * Layout whose value is a script expression, evaluated in the shared script scope. The owner is the
 * name of the element the expression belongs to.
 */
public class ExpressionLayout extends Layout
{
	private String owner;
	
	public ExpressionLayout(String expression, String owner)
	{
		super(expression);
		this.owner = owner;
	}
	
	public String getExpression()
	{
		return (String) value;
	}
	
	/**
	 * Evaluates the expression; the result is whatever the script yields (a number, a string, a
	 * map...).
	 */
	public Object valueAt(double t)
	{
		return Engine.evalGlobal(getExpression());
	}
	
	/**
	 * An empty (or blank) expression leaves the element undefined, so it is not enabled.
	 */
	public boolean isEnabled()
	{
		return value != null && getExpression().trim().length() > 0;
	}
	
	/**
	 * Renames: key, where it stands in the expression as a whole name, becomes value.
	 */
	public void put(String key, String value)
	{
		this.value = getExpression().replaceAll("(?<![\\w$])" + Pattern.quote(key) + "(?![\\w$])",
				Matcher.quoteReplacement(value));
	}
}
