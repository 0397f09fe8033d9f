/*
 * Holds an in-memory XML element tree with a name, value, attribute map and child list per node.
 * Nodes are located by slash paths matched case-insensitively and can be created on the way. A
 * modified state is kept as DIRTY and MOD attributes and spreads to every ancestor. The tree is
 * written back as XML text, optionally only the dirty branches. Children are held strongly in a
 * list and the parent only through a transient weak reference, which is rebuilt after
 * deserialization.
 */
package com.elvobex.xml;

import com.elvobex.util.LangUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class XMLNode implements Serializable{ 

	private static final long serialVersionUID = 1L;
	
	private String _name;
	/**
	 * Weak and transient, so the tree is kept alive only from the root down, and getParent returns
	 * null once the parent has been collected or the node is detached.
	 */
	private transient WeakReference<XMLNode> _parent = null;
	private String _value; // do not initialize
	private Map<String, String> _attributes = new HashMap<String, String>();
	private List<XMLNode> _children = new ArrayList<XMLNode>();
	
	public XMLNode(){
		
	}
	
	public XMLNode(String xml) {
		setName(xml);
	}
	
	/**
	 * Restores each child's parent link, because the transient weak reference is not serialized.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (_children != null) {
			for (XMLNode child : _children) {
				child._parent = new WeakReference<XMLNode>(this);
			}
		}
	}
	
	/**
	 * Attaches the new node without marking anything dirty. It returns null when there is no
	 * parent.
	 */
	public static XMLNode createChild(String name, String value, Map<String,String> attributes, XMLNode parent) {
		if (parent == null) return null;
		
		XMLNode child = new XMLNode();
		child.setName(name);
		child.setValue(value);
		parent.insertChild(child, false);
		
		if (attributes != null) {
			child.setAttributes(attributes);
		}
		
		return child;
	}	

	/**
	 * Only an existing node is looked up here, so a path that does not resolve leaves the tree
	 * unchanged.
	 */
	public void setDirtyAt(boolean dirty, String path, Map<String, String> matchValues) {
		XMLNode node = findNode(path, matchValues, false);
		
		if (node == null) return;
		
		node.setDirty(dirty);
	}	
	
	public void setDirtyAll(boolean dirty) {
		// Sets DIRTY on this node and every descendant but does not touch MOD or ancestors, unlike
		// setDirty.
		setAttribute("DIRTY", dirty ? "True" : "False");
		
		for (XMLNode child : _children) {
			
			child.setDirtyAll(dirty);
		}
	}

	public void setName(String name) {
		_name = name;
	}
	
	public void setParent(XMLNode parent, boolean setDirty) {
		_parent = new WeakReference<XMLNode>(parent);
		
		// Marking dirty here also marks every ancestor through setDirty.
		if (setDirty) setDirty(true);
	}

	public XMLNode setChildValueAt(String val, String childName, String path, Map<String, String> matchValues, boolean addIfNotFound) {
		XMLNode n = findNode(path, matchValues, addIfNotFound);
		if (n == null) return null;
		
		// With addIfNotFound, both the path nodes and the named child are created as needed, all
		// without being marked dirty.
		XMLNode child = findChild(childName, n, addIfNotFound);
		if (child == null) return null;
		
		child.setValue(val);
		
		return child;
	}
	
	public XMLNode setValueAt(String val, String path, Map<String, String> matchValues, boolean addIfNotFound){
		XMLNode n = findNode(path, matchValues, addIfNotFound);
		if (n == null) return null;
		
		n.setValue(val);
		
		return n;
	}
		
	public void setValue(String value) {
		// A value that LangUtils.isEmpty reports as empty is stored as null, so writeTo emits such
		// a node as a self-closing tag.
		_value = LangUtils.isEmpty(value) ? null : value;
	}
	
	public String getValueAt(String path, Map<String, String> matchValues) {
		XMLNode n = findNode(path, matchValues, false);
		if (n == null) return null;
		
		return n.getValue();
	}
	
	public String getChildValueAt(String childName, String path, Map<String, String> matchValues){
		XMLNode n = findNode(path, matchValues, false);
		if (n == null) return null;
		
		XMLNode c = findChild(childName, n, false);
		if (c != null) return c._value;
		return null;
	}
	
	public final void write(OutputStream os, String encoding, boolean dirtyOnly) throws IOException{		
		
		writeTo(os, encoding, dirtyOnly, true);
	}
	
	public final void writeTo(OutputStream os, String encoding, boolean dirtyOnly, boolean writeDirtyAttr) throws IOException{
		
		// A node that is not dirty is skipped together with its whole subtree, even if a
		// descendant is dirty.
		if (dirtyOnly && !isDirty()) return;
		
		XMLNode parent = getParent();
		// Only a node without a parent gets the XML declaration, so writing a detached subtree
		// also starts with one.
		if (parent == null) {
			os.write("<?xml version=\"1.0\"?>\n".getBytes(encoding));
		}
		
		os.write(("<").getBytes(encoding));
		os.write(_name.getBytes(encoding));
		
		if (_attributes != null) {
			StringBuilder sb = new StringBuilder(256);
			Set<String> keys = _attributes.keySet();
			Iterator<String> it = keys.iterator();
			String name;
			while (it.hasNext()) {
				name = it.next();
				// The stored DIRTY entry is always skipped here. It is written once below,
				// computed from isDirty, and only when writeDirtyAttr is set. The MOD attribute is
				// written like any other attribute. Iteration follows HashMap order.
				if (!name.equalsIgnoreCase("DIRTY")) {
					sb.setLength(0);
					sb.append(" ");
					sb.append(name);
					sb.append("=\"");
					sb.append(XmlUtil.escapeXml(_attributes.get(name)));
					sb.append("\"");
					os.write(sb.toString().getBytes(encoding));
				}
			}
			
			if (writeDirtyAttr) os.write((" DIRTY=\"" + (isDirty() ? "True" : "False") + "\"").getBytes(encoding));
		}
		
		// When a node has children, its own value is not written at all.
		if (_children != null && _children.size() > 0) {
			os.write((">").getBytes(encoding));
			for (XMLNode child : _children) {
				child.writeTo(os, encoding, dirtyOnly, writeDirtyAttr);
			}
			os.write(("</" + _name + ">").getBytes(encoding));
		}else{
			if (LangUtils.isEmpty(_value)) {
				os.write(("/>").getBytes(encoding));
			}else {
				os.write(">".getBytes(encoding));
				os.write(XmlUtil.escapeXml(_value).getBytes(encoding));
				os.write(("</" + _name + ">").getBytes(encoding));
			}
		}
		
	}
	
	public void addChild(XMLNode child) {
		insertChild(child, true);
	}
	
	public void insertChild(XMLNode child, boolean setDirty) {
		if (_children == null) {
			_children = new ArrayList<XMLNode>();
		}
		_children.add(child);
		
		// The child is neither removed from a previous parent nor checked for duplicates. With
		// setDirty, marking the child also marks this node and its ancestors.
		child.setParent(this, setDirty);
		if (setDirty) setDirty(true);
	}

	public XMLNode addNewChild(String name ) {
		return createChild(name, null, null, this);
	}
	
	public XMLNode removeAt(String path, Map<String, String> matchValues) {
		// Walks the path the same way as findNode, except that bracket suffixes are not stripped,
		// and then detaches the resolved node from its parent. The parent is returned.
		if (path == null || path.length() < 2 || path.charAt(0) != '/') return null;
		
		// a leading "//" is treated like "/"
		String rest = path.substring(1);
		String[] elements = (rest.charAt(0) == '/' ? rest.substring(1) : rest).split("/");
		
		String el = elements[0];
		// If the first segment equals this node's name, the path is rooted at this node.
		// Otherwise, every segment is looked up among the descendants.
		int index = getName().equalsIgnoreCase(el) ? 1 : 0;
		XMLNode n, base = this;
		
		while (index < elements.length) {
			el = elements[index++];
			if (index < elements.length){
				n = findChild(el, base, false);
			}
			else {
				if (_attributes == null) {
					n = findChild(el, base, false);
				} else {
					n = findChildByAttributes(el, base, matchValues, false);
				}
			}
			if (n == null) {
				return null;
			}
			base = n;
		}
		// A path that resolves to a node with no live parent removes nothing.
		if (base == null || base.getParent() == null) return null;
		XMLNode parent = base.getParent();
		parent.removeChild(base);
		return parent;
	}
	
	public boolean isDirty(){
		// Reads the DIRTY attribute through XmlUtil.parseBoolean, so a missing attribute counts as
		// not dirty.
		return XmlUtil.parseBoolean(getAttribute("DIRTY"), false);
	}
	
	public String toXmlString(boolean dirtyOnly, boolean writeDirtyAttr) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			writeTo(baos, "UTF-8", dirtyOnly, writeDirtyAttr);
			return baos.toString("UTF-8");
		} catch (Throwable e){
			
		}
		// Any write or encoding failure yields null rather than an exception.
		return null;
	}
	
	public String getAttribute(String name) {
		if (_attributes == null) return null;
		if (name == null) return null;
		// Names are trimmed, so " id " reads the same entry as "id", which matches how
		// setAttribute stores keys.
		name = name.trim();
		if (LangUtils.isEmpty(name)) return null;
		return _attributes.get(name);
	}
	
	public Map<String, String> getAttributes() {
		// Returns the live map, so changes made through it change this node.
		return _attributes;
	}
	
	public List<XMLNode> getChildren() {
		// When there is no list, a fresh empty list is returned, and adding to it does not affect
		// the node.
		return _children == null ? new ArrayList<XMLNode>() : _children;
	}
	
	public String getName(){
		return _name;
	}
	
	public XMLNode getParent(){
		return _parent != null ? _parent.get() : null;
	}
	
	public String getValue(){
		return _value;
	}
	
	public XMLNode findNode(String path, Map<String, String> values, boolean addIfNotFound) {
		// A path must start with '/' and have at least two characters. Matching is
		// case-insensitive, bracket suffixes such as "[2]" are cut off and ignored, and only the
		// last segment is checked against values.
		if (path == null || path.length() < 2 || path.charAt(0) != '/') return null;
		
		// a leading "//" is treated like "/"
		String rest = path.substring(1);
		// For example, "//cfg/db/conn" gives rest "/cfg/db/conn", which is split into
		// ["cfg","db","conn"].
		String[] elements = (rest.charAt(0) == '/' ? rest.substring(1) : rest).split("/");
		
		String el = elements[0];
		int firstPos = el.indexOf('[');
		if (firstPos != -1) el = el.substring(0, firstPos);
		// Called on a node named "cfg", "/cfg/db/conn" starts at "db". On a node named "app", it
		// would look for a child "cfg" first.
		int index = getName().equalsIgnoreCase(el) ? 1 : 0;
				
		XMLNode n, base = this;
		
		while (index < elements.length) {
			el = elements[index];
			int insertPos = el.indexOf('[');
			if (insertPos != -1) el = el.substring(0, insertPos);
			
			// Intermediate segments take the first child with that name. A missing one stops the
			// walk with null, or is created when addIfNotFound is set.
			if (index++ < elements.length - 1) {
				n = findChild(el, base, addIfNotFound);
			}
			else {
				if (values == null) {
					n = findChild(el, base, addIfNotFound);
				} else {
					n = findChildByAttributes(el, base, values, addIfNotFound);
				}
			}
			if (n == null) {
				return null;
			}
			base = n;
		}
		return base;
	}
	
	public XMLNode findChildAt(String child, String path, Map<String, String> matchValues){
		XMLNode n = findNode(path, matchValues, false);
		if (n == null) return null;
		
		return findChild(child, n, false);
	}
	
	public XMLNode findChildByAttributes(String name,  XMLNode parent, Map<String, String> matchValues, boolean addIfNotFound) {
		// Returns the first child whose name matches and whose attributes satisfy every entry of
		// matchValues. A null or empty map accepts the first child with that name.
		List<XMLNode> children = parent.getChildren();
		XMLNode child;
		
		boolean match;
		for (int index = 0; index < children.size(); index++) {
			child = children.get(index);
			if (!child.getName().equalsIgnoreCase(name)) continue;
			
			match = true;
			if (matchValues != null) {
				Set<String> keys = matchValues.keySet();
				Iterator<String> it = keys.iterator();
				String key, constraint;
				boolean pattern;
				String value;
				while (it.hasNext()) {
					key = it.next();
					constraint = matchValues.get(key);
					// A constraint that contains '*' is treated as a regular expression that must
					// match the whole attribute value. For example, {"type":"img.*"} matches
					// type="img_large".
					pattern = constraint.contains("*");
					value = child.getAttribute(key);
					if (pattern) {
						try { 
							match = Pattern.matches(constraint, value);
						} catch (Throwable e){
							// An invalid expression, or a missing attribute that makes
							// Pattern.matches throw, falls back to case-insensitive equality,
							// which is false for a missing attribute.
							match = constraint.equalsIgnoreCase(value);
						}
					}else {
						match = constraint.equalsIgnoreCase(value);
					}
					if (!match) break;
				}
			}
			if (match) return child;
		}
		
		if (!addIfNotFound) return null;
		
		// TODO: why are we not setting dirty?
		return createChild(name, null, matchValues == null ? null : new HashMap<String,String>(matchValues), parent);
	}
	
	public XMLNode findChild(String name, XMLNode parent, boolean addIfNotFound) {
		if (parent == null) return null;
		
		List<XMLNode> children = parent.getChildren();
		
		for (XMLNode n : children) {
			// The first child whose name matches without regard to case wins, so later children
			// with the same name are reachable only through attribute matching.
			if (n.getName().equalsIgnoreCase(name)){
				return n;
			}
		}
		
		if (!addIfNotFound) return null;
		
		// TODO: why are we not setting dirty?
		return createChild(name, null, null, parent);
	}
	
	public XMLNode findMatchingChild(String name, Map<String, String> matchValues, boolean addIfNotFound) {
		return findChildByAttributes(name, this, matchValues, addIfNotFound);
	}
	
	public XMLNode childNamed(String name, boolean addIfNotFound) {
		return findChild(name, this, addIfNotFound);
	}
	
	public void removeChild(XMLNode child) {
		removeChildNode(child, true);
	}
	
	public void removeChildNode(XMLNode child, boolean setDirty) {
		if (_children == null) return;
		
		// contains and remove rely on equals, which is identity here because XMLNode does not
		// override it.
		if (_children.contains(child)) {
			// Detaching first means that setDirty on the child marks only the child, because its
			// parent link is already null.
			child.setParent(null, setDirty);
			_children.remove(child);
			
			if (setDirty) setDirty(true);
		}
	}
	
	public void renameAttribute(String oldName, String newName){
		if (_attributes == null || oldName == null || newName == null) return;
		
		// The value is copied under the trimmed new name, then the old key is removed. If oldName
		// was absent, the new key maps to null.
		String value = _attributes.get(oldName);
		_attributes.put(newName.trim(), value);
	
		if (!LangUtils.isEmpty(oldName)) {
			_attributes.remove(oldName);
		}
		_attributes.remove(oldName);
	}
	
	public void setAttribute(String name, String value) {
		if (name == null) return;
		name = name.trim();
		if (LangUtils.isEmpty(name)) return;
		
		if (_attributes == null) {
			_attributes = new HashMap<String, String>();
		}
		
		// null or empty to remove the attribute
		if  (value == null || value.length() == 0) {
			// An empty value cannot be stored, so setting "" is the way to delete an attribute.
			_attributes.remove(name);
		} else {
			_attributes.put(name,  value);
		}
	}
	
	public void setAttributes(Map<String, String> attributes) {
		// The given map is stored as is, without copying, so later changes by the caller show up
		// in this node.
		_attributes = attributes;
	}
	
	public void setDirty(boolean dirty) {
		setAttribute("DIRTY", dirty ? "True" : "False");
		
		// MOD records the last modification as a GMT yyyyMMddHHmmss stamp and is removed again
		// when the node is cleared.
		if (dirty)
			setAttribute("MOD", XmlUtil.currentTimestamp());
		else
			setAttribute("MOD", null);
		
		// The flag travels up to the root. Clearing a child therefore also clears every ancestor,
		// even if a sibling is still dirty.
		XMLNode parent = getParent();
		if (parent != null) {
			parent.setDirty(dirty);
		}
	}	
}
