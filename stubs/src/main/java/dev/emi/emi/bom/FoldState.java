// Stand-in for EMI's FoldState of a recipe-tree node.
package dev.emi.emi.bom;

public enum FoldState { EXPANDED, COLLAPSED, IGNORED }
