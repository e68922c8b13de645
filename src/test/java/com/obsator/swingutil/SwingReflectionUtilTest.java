/*
 * Checks that SwingReflectionUtil and TableRendererBuilder split and replace text the same way,
 * both falling back on an invalid pattern or refusing it. It also checks that both give a header
 * renderer when the header has none. A retargeted mouse event must keep the screen position, click
 * count, id and modifiers while taking the new source and position.
 */
package com.obsator.swingutil;

import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import org.junit.Test;

import com.obsator.ui.TableRendererBuilder;
import com.obsator.util.UnsupportedFeatureException;

public class SwingReflectionUtilTest
{
	@Test
	public void splitsAndReplacesLikeString()
	{
		// The empty piece between the two commas is kept.
		assertArrayEquals(new String[] {"a", "", "b"}, SwingReflectionUtil.splitString("a,,b", ","));
		assertArrayEquals(new String[] {"a", "", "b"}, TableRendererBuilder.splitString("a,,b", ","));
		assertEquals("a-b-c", SwingReflectionUtil.replaceAll("a.b.c", "[.]", "-"));
		assertEquals("a-b-c", TableRendererBuilder.replaceAll("a.b.c", "[.]", "-"));
	}

	@Test
	public void anInvalidPatternFallsBackToBracketsOrIsRefused()
	{
		// "[]" is no regular expression: empty brackets leave the text as it is.
		assertEquals("a.b", SwingReflectionUtil.replaceAll("a.b", "[]", "-"));
		assertEquals("a.b", TableRendererBuilder.replaceAll("a.b", "[]", "-"));
		try
		{
			// "(" opens a group it never closes. fail() is reached only if no
			// UnsupportedFeatureException is thrown.
			TableRendererBuilder.replaceAll("a(b", "(", "-");
			fail();
		}
		catch (UnsupportedFeatureException expected)
		{
		}
	}

	@Test
	public void aHeaderWithoutDefaultRendererGetsAFreshHeadersOne()
	{
		JTableHeader header = new JTableHeader();
		header.setDefaultRenderer(null);
		assertNotNull(SwingReflectionUtil.defaultHeaderRenderer(header));
		assertNotNull(TableRendererBuilder.createDefaultHeaderRenderer(header));
		// The fallback has the same class as a new header's default renderer.
		assertEquals(new JTableHeader().getDefaultRenderer().getClass(),
				SwingReflectionUtil.fallbackHeaderRenderer(header).getClass());
	}

	@Test
	public void aRetargetedEventKeepsAllButSourceAndPosition()
	{
		JPanel parent = new JPanel();
		JTable child = new JTable();
		MouseEvent e = new MouseEvent(parent, MouseEvent.MOUSE_PRESSED, 5L, InputEvent.SHIFT_DOWN_MASK, 30, 40, 130,
				140, 2, false, MouseEvent.BUTTON1);
		// Only the source and the x/y move: 3, 4 in the child, while screen position 130, 140
		// stays.
		MouseEvent r = SwingReflectionUtil.retargetMouseEvent(e, child, 3, 4);
		assertSame(child, r.getSource());
		assertEquals(3, r.getX());
		assertEquals(4, r.getY());
		assertEquals(130, r.getXOnScreen());
		assertEquals(140, r.getYOnScreen());
		assertEquals(2, r.getClickCount());
		assertEquals(MouseEvent.MOUSE_PRESSED, r.getID());
		assertTrue(r.isShiftDown());
	}
}
