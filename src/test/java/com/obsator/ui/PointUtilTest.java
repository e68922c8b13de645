/*
 * Nests a child at (3,4) inside a parent at (10,5) inside a root, and checks PointUtil's
 * conversions against offsets added by hand.
 */
package com.obsator.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Point;

import javax.swing.JPanel;

import org.junit.Test;

public class PointUtilTest
{
	@Test
	public void convertsBetweenAComponentAndItsAncestors()
	{
		JPanel root = new JPanel(null);
		JPanel parent = new JPanel(null);
		JPanel child = new JPanel(null);
		root.setBounds(100, 100, 300, 300);
		parent.setBounds(10, 5, 200, 200);
		child.setBounds(3, 4, 50, 50);
		root.add(parent);
		parent.add(child);

		assertEquals(new Point(20, 15), PointUtil.convertPointFromAncestor(new Point(30, 20), child, parent));
		// To parent, the child origin includes the parent's own offset: (3,4) plus (10,5) gives
		// (13,9).
		assertEquals(new Point(13, 9), PointUtil.convertPointToAncestor(null, child, parent));
		assertEquals(new Point(3, 4), PointUtil.convertPointToAncestorExcluding(null, child, parent));
		// Excluding root leaves out root's (100,100), so only (3,4) plus (10,5) remains.
		assertEquals(new Point(13, 9), PointUtil.convertPointToAncestorExcluding(null, child, root));
		assertEquals(new Point(30, 20), PointUtil.convertPointFromAncestor(new Point(30, 20), parent, parent));
	}
}
