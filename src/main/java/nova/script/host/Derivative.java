package nova.script.host;

import java.util.Iterator;
import java.util.Set;

import nova.script.NSScope;

import org.mozilla.javascript.Script;

/**
 * The rate of change of a Stock: its own deriv expression, or the sum of its attached flows.
 */
public abstract class Derivative {

	/**
	 * The rate at the given scope. A Rhino Context must already be entered.
	 */
	public abstract Object evaluate(NSScope scope);

	/**
	 * The stock's deriv expression, run in the scope.
	 */
	public static class Exp extends Derivative {
		private Stock stock;
		private Script script;

		public Exp(Stock stock, Script script) {
			this.stock = stock;
			this.script = script;
		}

		public Object evaluate(NSScope scope) {
			return stock.evaluate(script, scope);
		}
	}

	/**
	 * The inflows minus the outflows. For example, inflows 2 and 3 with outflow 1 give 4.
	 */
	public static class Flows extends Derivative {
		private Set inflows;
		private Set outflows;

		public Flows(Stock stock, Set inflows, Set outflows) {
			this.inflows = inflows;
			this.outflows = outflows;
		}

		public Object evaluate(NSScope scope) {
			double sum = 0;
			for (Iterator it = inflows.iterator(); it.hasNext();)
				sum += ((Double) ((Flow) it.next()).valueAt(scope)).doubleValue();
			for (Iterator it = outflows.iterator(); it.hasNext();)
				sum -= ((Double) ((Flow) it.next()).valueAt(scope)).doubleValue();
			return sum;
		}
	}
}
