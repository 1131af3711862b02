/*
 * Holds one element of a parsed binary XML tree: its name, namespace data, line numbers,
 * attributes keyed by name and ordered children. Passing a parent to the constructor appends the
 * new node to that parent's children, so a tree can be built top-down without separate addChild
 * calls.
 */
package com.crashlytics.tools.utils.abx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class AbxNode 
{
  public static int ROOT = 1;

  private int lineNumber;
  private String name;
  private String namespacePrefix;
  private String namespaceURI;
  private int namespaceLineNumber;
  /**
   * Keyed by attribute name, so a second attribute with the same name replaces the first, and
   * getAttrs returns values in no fixed order.
   */
  private HashMap<String, AbxAttribute> attrs = new HashMap<String, AbxAttribute>();
  private ArrayList<AbxNode> children = new ArrayList<AbxNode>();
  
  public AbxNode() {
    this(null);
  }
  
  /**
   * The parent gets the child, but the child keeps no reference back to its parent.
   */
  public AbxNode(AbxNode parent) {
    if (parent != null) parent.addChild(this);
  }

  public int getLinenumber() {
    return lineNumber;
  }

  public void setLineNumber(int lineNumber) {
    this.lineNumber = lineNumber;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getNamespacePrefix() {
    return namespacePrefix;
  }

  public void setNamespacePrefix(String namespacePrefix) {
    this.namespacePrefix = namespacePrefix;
  }

  public String getNamespaceURI() {
    return namespaceURI;
  }

  public void setNamespaceURI(String namespaceURI) {
    this.namespaceURI = namespaceURI;
  }

  public int getNamespaceLineNumber() {
    return namespaceLineNumber;
  }

  public void setNamespaceLineNumber(int namespaceLineNumber) {
    this.namespaceLineNumber = namespaceLineNumber;
  }

  public Collection<AbxAttribute> getAttrs() {
    return attrs.values();
  }

  public void addAttribute(AbxAttribute attr) {
    attrs.put(attr.name, attr);
  }

  public String getAttribute(String name) {
    AbxAttribute attribute = attrs.get(name);
    // An absent attribute yields null rather than an empty string.
    return attribute == null ? null : attribute.value;
  }

  public void setAttrs(Collection<AbxAttribute> attrs) {
    // The old attributes are dropped first, so this replaces the set instead of merging into it.
    this.attrs.clear();
    for (AbxAttribute attr : attrs)  this.attrs.put(attr.name, attr);
  }

  public ArrayList<AbxNode> getChildren() {
    // The live list is returned, so changes made through it change this node's children.
    return children;
  }

  public void addChild(AbxNode child) {
    children.add(child);
  }
}
