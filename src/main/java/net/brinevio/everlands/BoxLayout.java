/*
 * Places a container's children one after another in a row when orientation is 1, and in a column
 * otherwise, with spacing pixels between neighbours. Both measure and layout first call
 * distributeWidth or distributeHeight. These fill childSizes with each child's size along the
 * stacking axis. measure then takes the largest cross-axis size, while layout walks the children
 * with placeChild, advancing by each slot plus spacing. childSizes is rewritten on every
 * distribute call, so its contents are only meaningful right after one.
 */
package net.brinevio.everlands;

import mojo.Rect;

public final class BoxLayout extends LayoutBase {

	/**
	 * Shared by all BoxLayout instances; measureChild overwrites it for each child, so it only
	 * holds the most recent child's result.
	 */
	private static final Rect	scratch	= new Rect();

	private int					spacing;
	// 1 is horizontal, anything else vertical
	private int					orientation	= 1;
	/**
	 * Grown to the child count when too small and never shrunk, so entries past the current child
	 * count are left over from earlier calls.
	 */
	private int[]				childSizes	= {};

	public BoxLayout(int spacing, int orientation) {
		this.spacing = spacing;
		this.orientation = orientation;
	}

	@Override
	public final void measure (Container c, Rect out, int availWidth, int availHeight) {
		// out.left and out.top carry width and height, so an empty container measures 0 by 0.
		if (c.isEmpty()) {
			out.left = out.top = 0;
			return;
		}

		if (orientation == 1) {
			final int len = c.getChildCount();
			// Gaps come only between children: 3 children with spacing 4 give 8.
			final int totalSpacing = (len - 1) * spacing;
			int idealWidth = 0;
			int idealHeight = 0;

			// The returned total excludes spacing, which is added back below.
			idealWidth = distributeWidth(c, availWidth - totalSpacing, availHeight);

			Rect r = scratch;

			for (int i = 0; i < len; i++) {
				final Widget child = c.getChild(i);

				// Each child is measured at its allotted width, and the row's height is the
				// tallest child's result.
				measureChild(child, r, childSizes[i], availHeight);
				idealHeight = Math.max(idealHeight, r.top);
			}

			idealWidth += totalSpacing;

			out.left = idealWidth;
			out.top = idealHeight;

		} else {
			// Vertical stacking
			final int len = c.getChildCount();
			final int totalSpacing = (len - 1) * spacing;
			int idealWidth = 0;
			int idealHeight = 0;

			idealHeight = distributeHeight(c, availWidth, availHeight - totalSpacing);

			Rect r = scratch;

			for (int i = 0; i < len; i++) {
				final Widget child = c.getChild(i);

				measureChild(child, r, availWidth, childSizes[i]);
				idealWidth = Math.max(idealWidth, r.left);
			}

			idealHeight += totalSpacing;

			out.left = idealWidth;
			out.top = idealHeight;
		}
	}

	@Override
	public final void layout (Container c) {
		if (c.isEmpty()) {
			return;
		}

		final LayoutParams lp = c.layoutParams;

		int availWidth;
		int availHeight;

		if (orientation == 1) {
			final int len = c.getChildCount();
			final int totalSpacing = (len - 1) * spacing;
			int xpos = c.posX + lp.paddingLeft;
			int ypos = c.posY + lp.paddingTop;
			int height = c.height - lp.paddingTop - lp.paddingBottom;

			// The children share the padded width minus the gaps.
			availWidth = c.width - lp.paddingLeft - lp.paddingRight - totalSpacing;
			distributeWidth(c, availWidth, height);

			for (int i = 0; i < len; i++) {
				final Widget child = c.getChild(i);
				final int w0 = childSizes[i];

				// The child gets a slot w0 wide and the full padded height; placeChild aligns it
				// inside that slot.
				placeChild(child, xpos, ypos, w0, height);
				xpos += w0 + spacing;
			}

		} else {
			// vertical layout
			final int len = c.getChildCount();
			final int totalSpacing = (len - 1) * spacing;
			int xpos = c.posX + lp.paddingLeft;
			int ypos = c.posY + lp.paddingTop;
			int width = c.width - lp.paddingLeft - lp.paddingRight;

			availHeight = c.height - lp.paddingTop - lp.paddingBottom - totalSpacing;
			distributeHeight(c, width, availHeight);

			for (int i = 0; i < len; i++) {
				final Widget child = c.getChild(i);
				final int h0 = childSizes[i];

				placeChild(child, xpos, ypos, width, h0);
				ypos += h0 + spacing;
			}
		}
	}

	/**
	 * Sizes children along the width in three passes and returns the sum of the assigned sizes.
	 * First, pixel and percent children get their sizes. Second, zero-weight flex children are
	 * measured by their content. Third, weighted flex children split what remains in proportion to
	 * their weight.
	 */
	private int distributeWidth (Container c, int availWidth, int availHeight) {
		final int len = c.getChildCount();

		if (childSizes.length < len) {
			childSizes = new int[len];
		}

		// fixed means pixels or percents (their value does not depend on remaining size)
		int zeroFlexCount = 0;
		int totalFlex = 0;
		int totalFixed = 0;

		for (int i = 0; i < len; i++) {
			final Widget child = c.getChild(i);
			final LayoutParams lp = child.layoutParams;
			final int mode = lp.widthMode;
			final int size = lp.width;

			switch (mode) {
			case 0: // pixels
				childSizes[i] = size;
				totalFixed += childSizes[i];
				break;

			case 1: // percents
				// Percent of the space left after spacing: 25 percent of 200 gives 50.
				childSizes[i] = availWidth * size / 100;
				totalFixed += childSizes[i];
				break;

			case 2: // flex
				totalFlex += size;

				if (size == 0) {
					zeroFlexCount++;
				}
				break;
			}
		}

		// Flex elements with zero weight share whatever is left in equal parts, measured by their content
		if (zeroFlexCount > 0) {
			int accumulated = 0;
			// For example, 300 available with 100 fixed and two zero-weight children gives a share
			// of 100 each.
			int zeroFlexShare = (availWidth - totalFixed) / zeroFlexCount;
			int actual = zeroFlexShare;

			for (int i = 0; i < len; i++) {
				final Widget child = c.getChild(i);
				final LayoutParams lp = child.layoutParams;
				final int mode = lp.widthMode;
				final int size = lp.width;

				if (mode != 2 || size != 0) {
					continue;
				}

				// Each child is offered the running budget minus what earlier ones used, so unused
				// space carries forward: if the first takes 60 of a 100 share, the second is
				// offered 140.
				int idealWidth = actual - accumulated;
				measureChild(child, scratch, idealWidth, availHeight);
				childSizes[i] = scratch.left;

				accumulated += childSizes[i];
				actual += zeroFlexShare;
			}

			totalFixed += accumulated;
		}

		// If there are components with flex score, they takes
		// some piece of whatever is left. It depends on flex value
		if (totalFlex > 0) {
			// For example, 300 remaining split between weights 1 and 2 gives 100 and 200. Integer
			// division can leave a few pixels unassigned.
			final int remaining = availWidth - totalFixed;

			for (int i = 0; i < len; i++) {
				final Widget child = c.getChild(i);
				final LayoutParams lp = child.layoutParams;
				final int mode = lp.widthMode;
				final int size = lp.width;

				if (mode != 2 || size == 0) {
					continue;
				}

				childSizes[i] = size * remaining / totalFlex;
				totalFixed += childSizes[i];
			}

		}

		return totalFixed;
	}

	/**
	 * Same three passes as distributeWidth, applied to heights, with the width passed through for
	 * measuring.
	 */
	private int distributeHeight (Container c, int availWidth, int availHeight) {
		final int len = c.getChildCount();

		if (childSizes.length < len) {
			childSizes = new int[len];
		}

		int zeroFlexCount = 0;
		int totalFlex = 0;
		int totalFixed = 0;

		for (int i = 0; i < len; i++) {
			final Widget child = c.getChild(i);
			final LayoutParams lp = child.layoutParams;
			final int mode = lp.heightMode;
			final int size = lp.height;

			switch (mode) {
			case 0: // pixels
				childSizes[i] = size;
				totalFixed += childSizes[i];
				break;

			case 1: // percents
				childSizes[i] = availHeight * size / 100;
				totalFixed += childSizes[i];
				break;

			case 2: // flex
				totalFlex += size;

				if (size == 0) {
					zeroFlexCount++;
				}
				break;
			}
		}

		// Flex elements with zero weight share whatever is left in equal parts, measured by their content
		if (zeroFlexCount > 0) {
			int accumulated = 0;
			int zeroFlexShare = (availHeight - totalFixed) / zeroFlexCount;
			int actual = zeroFlexShare;

			for (int i = 0; i < len; i++) {
				final Widget child = c.getChild(i);
				final LayoutParams lp = child.layoutParams;
				final int mode = lp.heightMode;
				final int size = lp.height;

				if (mode != 2 || size != 0) {
					continue;
				}

				int idealHeight = actual - accumulated;
				measureChild(child, scratch, availWidth, idealHeight);
				// out.top holds the measured height.
				childSizes[i] = scratch.top;

				accumulated += childSizes[i];
				actual += zeroFlexShare;
			}

			totalFixed += accumulated;
		}

		// If there are components with flex score, they takes
		// some piece of whatever is left. It depends on flex value
		if (totalFlex > 0) {
			final int remaining = availHeight - totalFixed;

			for (int i = 0; i < len; i++) {
				final Widget child = c.getChild(i);
				final LayoutParams lp = child.layoutParams;
				final int mode = lp.heightMode;
				final int size = lp.height;

				if (mode != 2 || size == 0) {
					continue;
				}

				childSizes[i] = size * remaining / totalFlex;
				totalFixed += childSizes[i];
			}

		}

		return totalFixed;
	}

}
