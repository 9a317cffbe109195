package nova.script.host;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import nova.script.Engine;
import nova.script.NSScope;
import nova.script.util.NSUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.rosuda.JRI.REXP;
import org.rosuda.JRI.RFactor;
import org.rosuda.JRI.RVector;
import org.rosuda.JRI.Rengine;

public class R extends NSComponent {
	public String varName;
	public REXP result=null;
	public Object value=null;
	public R() {}
	public R(Object fact, Object val) {
		super(JSToR(fact));
		varName=super.name;
		if (val==Context.getUndefinedValue()) {
			this.result=eval(varName);
			this.value=RexpToJS(this.result);
		}
		else {
			String valStr = JSToR(val);
			String evalStr=varName+"<- ("+valStr+")";
			eval(evalStr);
		}		
		if (engine2 == null) {
			throw Context.reportRuntimeError("Error: R Engine is not enabled.");
		}
	}

	@Override
	public boolean reset(Clock c, NSScope s) {
		return false;
	}
	
	@Override
	public String getClassName() {
		return "R";
	}

	public static Rengine engine2 = null;
	public static REXP eval(String str) {
		if (engine2 == null) {
			throw Context.reportRuntimeError("Error: R Engine is not enabled.");
		}
		return engine2.eval(str);
	}
	
	public static void init(Rengine engine) {
		engine2=engine;
		clear();
	}
	
	private static NativeFunction newRFunction=null;
	public static R newR(Object arg) {
		if (newRFunction==null) {
			newRFunction=(NativeFunction)Engine.evalGlobal("newR");
		}
		Object[] args= new Object[1];
		args[0]=arg;
		R r=(R)newRFunction.call(Context.getCurrentContext(), Engine.globalScope, Engine.globalScope, args);
		return r;
	}

	public Object apply(Object o) {
		String func=(String)Context.jsToJava(o, String.class);
		REXP exp=eval(func+"("+varName+")");
		Object jsObj=RexpToJS(exp);
		return newR(jsObj);	
	}
	public Object op(Object obj1, Object obj2) {
		String op=(String)Context.jsToJava(obj1, String.class);
		String operand;
		if (obj2 instanceof R) {
			operand=((R)obj2).varName;
		}
		else {
			operand=JSToR(obj2);
		}
		REXP exp=eval("("+this.varName+")"+op+"("+operand+")");
		return newR(RexpToJS(exp));
	}
	public static Object evaluate(Object o) {
		String state=JSToR(o);
		return RexpToJS(eval(state));
	}
	public static void clear() {
		eval("rm(list=ls())");
	}
	public static void reset() {
		eval("rm(list=ls()); gc(reset=TRUE)");
	}
	public static R assign(Object rv, Object val) {		
		String lv=(String)Context.jsToJava(rv, String.class);
		String rvs= JSToR(val);
		R r=null;
		eval(lv+" <- ("+rvs+")");
		r=newR(lv);
		return r;
	}
	
	public static String JSToR(Object o) {
		if (o instanceof R) {
			return ((R)o).varName;
		}
		else if (o instanceof NativeArray) {
			NativeArray na=(NativeArray) o;
			StringBuffer buf=new StringBuffer();
			buf.append("c(");
			boolean first=true;
			for (Object o1:na) {
				String buf1=JSToR(o1);
				if (first==true) {
					first=false;
				}
				else {
					buf.append(",");
				}
				buf.append(buf1);
			}
			buf.append(")");
			return buf.toString();
		}
		else if (o instanceof NativeObject) {
			Map m=(new NSUtil()).toMap((NativeObject)o);
			StringBuffer buf=new StringBuffer();
			Set<String> ks=m.keySet();
			boolean first=true;
			buf.append("list(");
			for (String key:ks) {
				Object obj=m.get(key);

				String buf1=JSToR(obj);
				String buf2=String.format("%s=%s", key,buf1);
				if (first==true) {
					first=false;
				}
				else {
					buf.append(",");
				}
				buf.append(buf2);
			}
			buf.append(")");
			return buf.toString();
		}
		else {
			String buf=(String)Context.jsToJava(o, String.class);
			if (buf.equalsIgnoreCase("true")||buf.equalsIgnoreCase("false")) {
				buf=buf.toUpperCase();
			}
			return buf;
		}	
		
	}
	public static Object RexpToJS(REXP r) {
		Object o;
		if (r==null) {
			return null;
		}
		else {
			switch (r.getType()) {
			case 36:
				int []ia=r.asIntArray();
				if (ia.length==1) {
					return new Boolean(ia[0]==1);
				}
				Object[] ao=new Object[ia.length];

				for (int ii=0;ii<ia.length;ii++) {
					ao[ii]=new Boolean(ia[ii]==1);							
				}
				o=NSUtil.javaToJSArray(Engine.globalScope, ao);


				break;
			case 37:
				ia=r.asIntArray();
				if (ia.length==1) {
					return new Boolean(ia[0]==1);
				}
				ao=new Object[ia.length];

				for (int ii=0;ii<ia.length;ii++) {
					ao[ii]=new Boolean(ia[ii]==1);							
				}
				o=NSUtil.javaToJSArray(Engine.globalScope, ao);

				break;
			case 32:
				ia=r.asIntArray();
				if (ia.length==1) {
					return ia[0];
				}
				ao=new Object[ia.length];
								
				for (int ii=0;ii<ia.length;ii++) {
					ao[ii]=new Double(ia[ii]);							
				}
				o=NSUtil.javaToJSArray(Engine.globalScope, ao);

				break;
			case 33:
				double []da=r.asDoubleArray();
				if (da.length==1) {
					return da[0];
				}
				ao=new Object[da.length];
				for (int ii=0;ii<da.length;ii++) {
					ao[ii]=new Double(da[ii]);							
				}
				o=NSUtil.javaToJSArray(Engine.globalScope, ao);
				break;
			case 127:
				RFactor rf= r.asFactor();
				ao=new Object[rf.size()];
				for (int ii=0;ii<rf.size();ii++) {
					ao[ii]=rf.at(ii);							
				}
				o=NSUtil.javaToJSArray(Engine.globalScope, ao);
				break;
			case 3:
				String s = r.asString();
				return s;
			case 34:
				String[] sa = r.asStringArray();
				if (sa.length==1) {
					return sa[0];
				}
				ao = (Object[])Arrays.copyOfRange(sa, 0, sa.length, Object[].class);
				o=NSUtil.javaToJSArray(Engine.globalScope, ao); 
				break;
			case 16:
				RVector rv = r.asVector();
				Vector z = null;
				if (rv.getNames() == null) {
					z = new Vector(); // Vectors are already synchronized
					for (Object ob:rv) {
						if (ob instanceof REXP) {
							ob = RexpToJS((REXP)ob);
						}
						z.add(ob);
					}
					o=NSUtil.javaToJSArray(Engine.globalScope, z.toArray());
				}
				else {
					Map m = new HashMap();
					
					int i = 1; // i is for making dummy names
					Enumeration names = rv.getNames().elements();

					for (Object ob:rv) {
						String name = null;
						if (names.hasMoreElements()) {
							name = (String)names.nextElement();
						}
						else {
							name = "$$" + i + "$$";
						}
						if (name.length() == 0) {
							name = "$$" + i + "$$";
						}

						if (ob instanceof REXP) {
							ob = RexpToJS((REXP)ob);
						}
						m.put(name, ob);
						i++;
					}
					o=NSUtil.javaToJSObject(m);
				}
				break;
			default:
				o=null;
			}
			return o;
		}
	}
	
	@Override
	public Double currentValue() {
		return 0d;
	}
	
	public Object jsFunction_value() {
		
		return this.value==null?RexpToJS(eval(varName)):this.value;
	}
	
	public Object jsFunction_apply(Object o) {
		return apply(o);
	}
	public Object jsFunction_op(Object obj1, Object obj2) {
		return op(obj1, obj2);
	}
	public static Object jsStaticFunction_assign(Object rv, Object val) {
		return assign(rv, val);
	}
	public static Object jsStaticFunction_evaluate(Object o) {
		return evaluate(o);
	}
	public static Object jsStaticFunction_eval(Object o) {
		return eval(JSToR(o));
	}
	public static Object jsStaticFunction_toJS(Object o) {
		if (o instanceof REXP) {
			return RexpToJS((REXP)o);
		}
		else {
			return o;
		}
	}
	public static void jsStaticFunction_clear() {
		clear();
	}
	public static void jsStaticFunction_reset() {
		reset();
	}
	
}
