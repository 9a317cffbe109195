package nova.util;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import nova.common.BaseBlock;
import nova.common.NetworkNode;
import nova.visual.doc.DisplayBlock;
import nova.visual.doc.DocItem;
import nova.visual.util.PortRef;
import nova.visual.util.WireableNode;
import nova.visual.view.PinSide;

/**
 * Maintain a many-to-many relationship between source/target pins of doc
 * objects. Pins are referred to via integer "Pin" numbers or an instance of
 * PortRef.
 */
public class ConnectionSet {
    /**
     * Holds Connection objects, each joining one source pin to one target pin.
     */
    private HashSet connections;

    /** @param include items that both ends of a kept connection must be in. */
    public static ConnectionSet subsetWithin(Vector include,
            ConnectionSet source) {
        // The result holds the same Connection instances as source, so later pin changes on one
        // set show up in the other.
        ConnectionSet result = new ConnectionSet();
        for (Iterator iter = source.connections.iterator(); iter.hasNext();) {
            Connection connection = (Connection) iter.next();
            // Net effect: a connection is kept only when both its source and its target are in
            // include.
            if ((include.contains(connection.source)
                    || include.contains(connection.target))
                    && include.contains(connection.source)
                    && include.contains(connection.target)) {
                result.connections.add(connection);
            }
        }
        return result;
    }

    public ConnectionSet() {
        this.connections = new HashSet();
    }

    /**
     * Drops every connection leaving source at sPin whose target node and pin match no keeper. An
     * empty keepers array drops them all. A removed DisplayBlock target is told the lost source
     * port through removeSource.
     */
    private void removeStale(DocItem source, int sPin, PortRef[] keepers) {
        for (Iterator iter = connections.iterator(); iter.hasNext();) {
            Connection conn = (Connection) iter.next();
            if (conn.source.equals(source) && (conn.sourcePin == sPin)) {
                boolean keeper = false;
                for (int k = 0; (k < keepers.length) && !keeper; k++)
                    keeper = (conn.target.equals(keepers[k].getNode()))
                            && (conn.targetPin == keepers[k].getPin().intValue());
                if (!keeper) {
                    // Removing through the iterator keeps the walk over the set valid.
                    iter.remove();
                    if (conn.target instanceof DisplayBlock) {
                        PortRef removedSrc = new PortRef(source,
                                Integer.valueOf(sPin));
                        ((DisplayBlock) conn.target).removeSource(conn.targetPin,
                                removedSrc);
                    }
                    if (conn.target instanceof WireableNode
                            && conn.source instanceof WireableNode) {
                        ((WireableNode) conn.source).unlink((WireableNode) conn.target, conn.sourcePin);
                        ((WireableNode) conn.target).unlink((WireableNode) conn.source, conn.targetPin);
                    }
                }
            }
        }
    }

    public void removeOutgoing(DocItem source, int pin) {
        detachOutgoing(source, pin);
    }

    public void removeIncoming(DocItem target, int pin) {
        detachIncoming(target, pin);
    }

    /**
     * A negative inPin skips clearing the pin but still connects to it. Because connect detaches a
     * BaseBlock target's pin before adding, several keepers on such a target leave only the last
     * one attached.
     */
    public void replaceInputs(PortRef[] keepers, DocItem target, int inPin) {
        if (inPin >= 0)
            removeIncoming(target, inPin);
        for (int i = 0; i < keepers.length; i++)
            connectTo(keepers[i], target, inPin);
    }

    /**
     * Update the specified outgoing connection(s). Unspecified ones are
     * dropped.
     * 
     * @param keepers the connections to keep.
     */
    public void setOutputs(DocItem source, int sPin, PortRef[] keepers) {
        // Stale links go first, so the loop below only has to (re)connect the keepers.
        removeStale(source, sPin, keepers);
        for (int i = 0; i < keepers.length; i++) {
            connectFrom(source, sPin, keepers[i]);
            NetworkNode target = keepers[i].getNode();
            // DisplayBlock targets also learn their new source port through addSource.
            if (target instanceof DisplayBlock) {
                PortRef ref = new PortRef(source, Integer.valueOf(sPin));
                ((DisplayBlock) target).addSource(keepers[i].getPin().intValue(),
                        ref);
            }
        }
    }

    public void connectTo(PortRef sourcePin, DocItem target, int targetPin) {
        connect((DocItem) sourcePin.getNode(), sourcePin.getPin().intValue(), target,
                targetPin);
    }

    public void connectFrom(DocItem source, int sourcePin, PortRef targetPin) {
        connect(source, sourcePin, (DocItem) targetPin.getNode(), targetPin.getPin()
                .intValue());
    }

    /**
     * Connect the two, which may not be interchangeable! A block target loses
     * its previous incoming connection on that pin first.
     */
    public void connect(DocItem source, int sourcePin, DocItem target,
            int targetPin) {
        // Order matters: a BaseBlock target's previous source on this pin is released (onRelease)
        // before the new source presses (onPress).
        if (target instanceof BaseBlock)
            detachIncoming(target, targetPin);
        if (source instanceof BaseBlock)
            target.onPress((BaseBlock) source, sourcePin, targetPin);
        
        // Each end links to the other with its own pin number.
        if (target instanceof WireableNode && source instanceof WireableNode) {
        	((WireableNode) source).link((WireableNode) target, sourcePin);
        	((WireableNode) target).link((WireableNode) source, targetPin);
        }
        connections.add(new Connection(source, sourcePin, target, targetPin));
    }

    /** add all others' connections to my own */
    public void merge(ConnectionSet others) {
        // Shares the other set's Connection instances rather than copying them.
        this.connections.addAll(others.connections);
    }

    /**
     * Returns an empty array when nothing feeds that pin.
     */
    public PortRef[] getSourcesAt(DocItem target, int targetPin) {
        Vector paths = new Vector();
        for (Iterator iter = connections.iterator(); iter.hasNext();) {
            Connection connection = (Connection) iter.next();
            if (connection.target.equals(target)
                    && (connection.targetPin == targetPin)) {
                paths.add(new PortRef(connection.source, Integer.valueOf(
                        connection.sourcePin)));
            }
        }
        return (PortRef[]) paths.toArray(new PortRef[0]);
    }

    /**
     * Create a new set by mapping the current one over the specified map.
     * 
     * @param mappings element replacements, where key is precedent and value is
     *            its member in the new set).
     * @return new connectionSet resembling the declared mappings. If mappings
     *         don't cover both ends of an entry, it won't be included in the
     *         new set.
     */
    public ConnectionSet remap(HashMap mappings) {
        // Unlike subsetWithin, entries go through connect. The mapped items therefore get onPress,
        // link and pin-detach calls, and the new set gets fresh Connection objects.
        ConnectionSet result = new ConnectionSet();
        for (Iterator iter = connections.iterator(); iter.hasNext();) {
            Connection connect = (Connection) iter.next();
            DocItem source = (DocItem) mappings.get(connect.source);
            DocItem target = (DocItem) mappings.get(connect.target);
            // A connection whose source or target has no mapping is left out.
            if ((source != null) && (target != null)) {
                result.connect(source, connect.sourcePin, target,
                        connect.targetPin);
            }
        }
        return result;
    }

    /**
     * Every source port feeding any pin of target, as PortRef entries.
     */
    public Collection getSourcesOf(DocItem target) {
        Vector paths = new Vector();
        for (Iterator iter = connections.iterator(); iter.hasNext();) {
            Connection conn = (Connection) iter.next();
            if (conn.target.equals(target)) {
                paths.add(new PortRef(conn.source, Integer.valueOf(conn.sourcePin)));
            }
        }
        return paths;
    }

    /**
     * The returned Connection objects are the live entries of this set, so changing their pins
     * changes the set. The Vector itself is a separate list.
     */
    public Collection getConnectionsFrom(DocItem source) {
        Vector paths = new Vector();
        for (Iterator iter = connections.iterator(); iter.hasNext();) {
            Connection conn = (Connection) iter.next();
            if (conn.source.equals(source)) {
                paths.add(conn);
            }
        }
        return paths;
    }

    public Collection getConnectionsTo(DocItem target) {
        Vector paths = new Vector();
        for (Iterator iter = connections.iterator(); iter.hasNext();) {
            Connection conn = (Connection) iter.next();
            if (conn.target.equals(target)) {
                paths.add(conn);
            }
        }
        return paths;
    }

    public PortRef[] getTargetsAt(DocItem source, int sourcePin) {
        Vector paths = new Vector();
        for (Iterator iter = connections.iterator(); iter.hasNext();) {
            Connection connection = (Connection) iter.next();
            if (connection.source.equals(source)
                    && (connection.sourcePin == sourcePin))
                paths.add(new PortRef(connection.target, Integer.valueOf(
                        connection.targetPin)));
        }
        return (PortRef[]) paths.toArray(new PortRef[0]);
    }

    /**
     * Removes the entry whose source, target and both pins all match.
     */
    public void disconnect(DocItem source, int sp, DocItem target, int tp) {
        for (Iterator iter = connections.iterator(); iter.hasNext();) {
            Connection c = (Connection) iter.next();
            if (c.source.equals(source) && c.target.equals(target)
                    && c.sourcePin == sp && c.targetPin == tp) {
                iter.remove();
            
            if (c.target instanceof WireableNode 
                    && c.source instanceof WireableNode) {
                	((WireableNode) c.source).unlink((WireableNode) c.target, sp);
                	((WireableNode) c.target).unlink((WireableNode) c.source, tp);
            }
            }
        }
    }

    /**
     * Removes every connection that starts or ends at node.
     */
    public void removeNode(DocItem node) {
        for (Iterator iter = connections.iterator(); iter.hasNext();) {
            Connection c = (Connection) iter.next();
            if (c.source.equals(node) || c.target.equals(node)) {
                iter.remove();
            
            if (c.target instanceof WireableNode 
                    && c.source instanceof WireableNode) {
                	((WireableNode) c.source).unlink((WireableNode) c.target, c.sourcePin);
                	((WireableNode) c.target).unlink((WireableNode) c.source, c.targetPin);
            }
            }
        }
    }

    public void removeNodeOutgoing(DocItem node) {
        for (Iterator iter = connections.iterator(); iter.hasNext();) {
            Connection c = (Connection) iter.next();
            if (c.source.equals(node)) {
                iter.remove();
            
            if (c.target instanceof WireableNode 
                    && c.source instanceof WireableNode) {
                	((WireableNode) c.source).unlink((WireableNode) c.target, c.sourcePin);
                	((WireableNode) c.target).unlink((WireableNode) c.source, c.targetPin);
            }
            }
        }
    }

    public void removeNodeIncoming(DocItem node) {
        for (Iterator iter = connections.iterator(); iter.hasNext();) {
            Connection c = (Connection) iter.next();
            if (c.target.equals(node)) {
                iter.remove();
            
            if (c.target instanceof WireableNode 
                    && c.source instanceof WireableNode) {
                	((WireableNode) c.source).unlink((WireableNode) c.target, c.sourcePin);
                	((WireableNode) c.target).unlink((WireableNode) c.source, c.targetPin);
            }
            }
        }
    }

    /**
     * Remove all outgoing connections from the port.
     */
    public void removeOutgoingOf(PortRef port) {
        detachOutgoing((DocItem) port.getNode(), port.getPin().intValue());
    }

    /** Remove all incoming connections to the port. */
    public void removeIncomingOf(PortRef port) {
        detachIncoming((DocItem) port.getNode(), port.getPin().intValue());
    }

    /**
     * Removes every connection leaving source at sourcePin. A DisplayBlock target gets removeSource
     * with the lost source port, and WireableNode ends are unlinked.
     */
    public void detachOutgoing(DocItem source, int sourcePin) {
        for (Iterator it = connections.iterator(); it.hasNext();) {
            Connection con = (Connection) it.next();
            if (con.source.equals(source) && (con.sourcePin == sourcePin)) {
                it.remove();
                if (con.target instanceof DisplayBlock) {
                    PortRef ref = new PortRef(source, Integer.valueOf(sourcePin));
                    ((DisplayBlock) con.target).removeSource(con.targetPin, ref);
                }
                if (con.target instanceof WireableNode 
                        && con.source instanceof WireableNode) {
                    	((WireableNode) con.source).unlink((WireableNode) con.target, con.sourcePin);
                    	((WireableNode) con.target).unlink((WireableNode) con.source, con.targetPin);
                }
            }
        }
    }

    public void detachIncoming(DocItem target, int targetPin) {
        for (Iterator iter = connections.iterator(); iter.hasNext();) {
            Connection conn = (Connection) iter.next();
            if (conn.target.equals(target) && (conn.targetPin == targetPin)) {
                // The target is told which source pin it loses before the entry leaves the set.
                if (conn.source instanceof BaseBlock)
                    target.onRelease((BaseBlock) conn.source, conn.sourcePin,
                            conn.targetPin);
                
                if (conn.target instanceof WireableNode 
                        && conn.source instanceof WireableNode) {
                        	((WireableNode) conn.source).unlink((WireableNode) conn.target, conn.sourcePin);
                        	((WireableNode) conn.target).unlink((WireableNode) conn.source, conn.targetPin);
                }
                iter.remove();
            }
        }
    }

    /**
     * Clears inPin when it is non-negative, then connects each keeper to that pin.
     */
    public void replaceIncoming(PortRef[] keepers, DocItem target, int inPin) {
        if (inPin >= 0)
            removeIncoming(target, inPin);
        for (int i = 0; i < keepers.length; i++) {
            connectTo(keepers[i], target, inPin);
        }
    }

    public void draw(Graphics g, Color panelColor) {
        // HashSet iteration order is unspecified, so the paint order between wires is too.
        for (Iterator iter = connections.iterator(); iter.hasNext();)
            ((Connection) iter.next()).wire.drawConnector(g, panelColor);
    }

    public void drawFront(Graphics g, Color panelColor) {
        // Same walk as draw, but through drawIfActive.
        for (Iterator iter = connections.iterator(); iter.hasNext();)
            ((Connection) iter.next()).wire.drawIfActive(g, panelColor);
    }

    /**
     * @param buff to which this method writes an element for each connection.
     * @param nest passed on to the XML writer for each connection.
     */
    public void writeXml(StringBuffer buff, int nest) {
        // Writes one connection element per entry, in the set's unspecified order.
        for (Iterator iter = connections.iterator(); iter.hasNext();) {
            ((Connection) iter.next()).writeXml(buff, nest);
        }
    }

    /**
     * Transfer connection settings from one set of pin declarations to another.
     * Remove those that lack matches (by name) in the new array.
     * 
     * @param targetDocPart node which has new pin declarations being implemented
     * @param newIO set of new pin names
     * @param newInsert pin number of the first new pin
     * @param oldIO set of the node's pin names in "before" condition
     * @param oldInsert pin number of the first old pin
     * @param ioSide INNIE for the node's incoming connections, otherwise its
     *            outgoing ones
     */
    public void updatePins(DocItem targetDocPart, String[] newIO,
            int newInsert, String[] oldIO, int oldInsert, PinSide ioSide) {
        // Compares array identity, not contents, so an equal but distinct array still goes through
        // the remapping.
        if ((newIO == oldIO) && (newInsert == oldInsert))
            return; // nothing to do
        if (ioSide == PinSide.INNIE) {
            // Walks a snapshot Vector, so detachIncoming can remove from the set mid-loop.
            for (Iterator iter = getConnectionsTo(targetDocPart).iterator(); iter
                    .hasNext();) {
                Connection entry = (Connection) iter.next();
                // Pins outside the old declaration range are left as they are.
                if ((entry.targetPin - oldInsert >= oldIO.length)
                        || (entry.targetPin - oldInsert < 0))
                    continue;
                // Example: oldInsert 2, oldIO {"a","b"}, newInsert 5, newIO {"b","c"}. Pin 3 reads
                // "b", found at index 0, and moves to pin 5. Pin 2 reads "a", is not found, and is
                // detached.
                String oldName = oldIO[entry.targetPin - oldInsert];
                boolean keeper = false;
                // does declaration match one in replacement array?
                for (int i = 0; i < newIO.length; i++) {
                    if (newIO[i].equals(oldName)) {
                        entry.setTargetPin(newInsert + i);
                        keeper = true;
                        break;
                    }
                }
                // Detaches by the old pin number, so every connection still on that pin goes.
                if (!keeper)
                    detachIncoming(targetDocPart, entry.targetPin);
            }
        } else { // outgoing
            for (Iterator iter = getConnectionsFrom(targetDocPart).iterator(); iter
                    .hasNext();) {
                Connection entry = (Connection) iter.next();
                // Same name matching as the incoming branch, applied to source pins.
                int oldIndex = entry.sourcePin - oldInsert;
                if ((oldIndex >= oldIO.length) || (oldIndex < 0))
                    iter.remove();
                else {
                    String oldName = oldIO[oldIndex];
                    boolean keeper = false;
                    // does declaration match that in new declarations array?
                    for (int i = 0; i < newIO.length; i++) {
                        if (newIO[i].equals(oldName)) {
                            entry.setSourcePin(newInsert + i);
                            keeper = true;
                            break;
                        }
                    }
                    if (!keeper)
                        detachOutgoing(targetDocPart, entry.sourcePin);
                }
            }
        }
    }

}
