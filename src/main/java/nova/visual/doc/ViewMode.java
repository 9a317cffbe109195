/*
 * The two modes a label can be in: viewing and editing.
 */
package nova.visual.doc;

public enum ViewMode {

	VIEW, EDIT;

}
