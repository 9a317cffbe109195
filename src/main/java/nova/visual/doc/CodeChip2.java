package nova.visual.doc;

import nova.exception.ModelException;
import nova.xml.XmlWriter;

/**
 * A chip carrying a functional model. Its XML is a self-closed codemodel element followed by the
 * chip's own element.
 */
public class CodeChip2 extends Chip {
	
	/** Argument names. */
	protected String[] argNames;

	/** Result names. */
	protected String[] resultNames;

	/** Static var names. */
	protected String[] staticNames;

	/** The header of the functional model. */
	protected String header;

	/** The body of the functional model. */
	protected String body;
	
	final ChipGroup model;

	/**
	 * Uses the Chip constructor that keeps seq and only draws an id, so register is not called
	 * here.
	 */
	public CodeChip2(ChipGroup model, String id, String header, int seq) throws ModelException {
		super(model, id, seq);
		this.model = model;
		this.header = header;
	}

	@Override
	public String getTypeName() {
		return "CodeChip";
	}

	public void setArgs(String[] args) {
		argNames = args;
	}

	public void setResults(String[] results) {
		resultNames = results;
	}

	public void setStatics(String[] statics) {
		staticNames = statics;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * Writes xml for this block to the supplied buffer.
	 */
	@Override
	public void writeXml(StringBuffer xml, int level) {	
		// The codemodel element is complete before Chip.writeXml opens the chip element. This
		// method closes that element with "/>" after the optional special attribute.
		XmlWriter.openTag(xml, level, "codemodel");
		XmlWriter.writeAttributes(xml, new String[] { 
			"base", baseName, "args", joinTokens(argNames), "results", joinTokens(resultNames), 
			"statics", joinTokens(staticNames), "body", body });
		XmlWriter.closeEmptyTag(xml);
		xml.append("\n");

		super.writeXml(xml, level);
		
		if (baseName.equals(model.getNetworkKind())) {
			XmlWriter.writeAttributes(xml, new String[] { "special", "true" });
		}

		xml.append("/>");
	}

	/**
	 * Utility method that joins all the tokens in the given collection with a space between
	 * each token. It is used to generate the xml fragments.
	 */
	private String joinTokens(String[] tokens) {
		// A null array gives an empty string. Example: {"x","y"} becomes "x y", because trim drops
		// the trailing space.
		if (tokens == null) {
			return "";
		}

		StringBuffer result = new StringBuffer();
		for (String s :tokens) {
			result.append(s).append(" ");
		}
		return result.toString().trim();
	}
}
