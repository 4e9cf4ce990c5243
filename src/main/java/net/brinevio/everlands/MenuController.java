/*
 * Turns a MenuData into widgets: an optional header bar with two groups of selectable labels,
 * above a scrolling list of rank, name and points rows. setData must run before buildLayout, which
 * reads menuData and the row styles created in setData. Each header label packs its value and
 * group type into one action id. When the label is clicked, notify splits the id back and forwards
 * the type as the event id and the value as an Integer to this object's own listeners.
 */
package net.brinevio.everlands;

import mojo.EventSource;
import mojo.Font3;

final class MenuController extends EventSource
{
	private BoxLayout nameColumnLayout;
	private BoxLayout rowLayout;
	private LayoutParams scoreStyle;
	private LayoutParams rankStyle;
	private LayoutParams rowStyle;
	private LayoutParams nameStyle;
	private LayoutParams headerStyle;

	private MenuData menuData;

	/**
	 * The low 8 bits are the type (1 for the first group, 2 for the second) and the higher bits
	 * the value; e.g. action 0x302 becomes event 2 with value 3.
	 */
	public final void notify(final int actionId, final Object target, final Object args)
	{
		final Widget widget = (Widget)target;
		final int action = widget.getActionId();
		notifyListeners(action & 0xFF, new Integer(action >> 8));
	}

	public final void setData(final MenuData data)
	{
		menuData = data;
		
		// Styles are created only on the first call, so rankWidth stays measured with the first
		// data's header font.
		if (headerStyle == null)
		{
			headerStyle = new LayoutParams();
			headerStyle.verticalAlign = 5;
			headerStyle.horizontalAlign = 5;
			headerStyle.marginBottom = 10;
			headerStyle.marginTop = 10;
			
			final Font3 headerFont = menuData.headerFont;
			final int rankWidth = headerFont.measureString("0000"); // width of four digits

			rowLayout = new BoxLayout(0, 1);

			rowStyle = new LayoutParams();
			rowStyle.verticalAlign = 5;
			rowStyle.horizontalAlign = 5;
			rowStyle.setWidth(100, 1);

			rankStyle = new LayoutParams();
			rankStyle.setWidth(rankWidth, 0);
			rankStyle.horizontalAlign = 2;

			nameStyle = new LayoutParams();
			nameStyle.horizontalAlign = 1;
			nameStyle.setWidth(1, 2);

			scoreStyle = new LayoutParams();
			scoreStyle.horizontalAlign = 2;

			nameColumnLayout = new BoxLayout(12, 1);
		}
	}

	protected final void buildLayout(final Container content)
	{
		content.setLayout(new BoxLayout(4, 2));
		final Font3 labelFont = menuData.labelFont;
		final Container container = new Container();
		container.setLayout(new FillLayout());
		// One BoxLayout instance is shared by both header groups.
		final BoxLayout boxLayout = new BoxLayout(20, 1);
		final int topAction = menuData.selectedIndex;
		final int allTimeAction = menuData.selectedGroup;
		final int selectedColor = menuData.selectedColor;
		final int unselectedColor = menuData.unselectedColor;
		// The label arrays are indexed alongside the value arrays and must be at least as long.
		final int length = menuData.topTenValues == null ? 0 : menuData.topTenValues.length;
		if (length > 0)
		{
			final Container wrapper = new Container();
			final int SCORE_ACTION = 0x01;
			for (int i = 0; i < length; i++)
			{
				int action = menuData.topTenValues[i];
				final int color = (topAction == action) ? selectedColor : unselectedColor;
				addItem(wrapper, SCORE_ACTION, menuData.topTenValues[i], menuData.topTenLabels[i], labelFont, color, LayoutParams.FILL);
			}
			wrapper.setLayout(boxLayout);
			wrapper.setLayoutParams(LayoutParams.of(1, 5));
			container.addChild(wrapper);
		}
		final int length2 = menuData.allTimeValues == null ? 0 : menuData.allTimeValues.length;
		// The second group appears only with two or more choices, while the first appears with
		// just one.
		if (length2 > 1)
		{
			final Container wrapper = new Container();
			final int PAGE_ACTION = 0x02;
			for (int i = 0; i < length2; i++)
			{
				final int action = menuData.allTimeValues[i];
				final int color = (allTimeAction == action) ? selectedColor : unselectedColor;
				addItem(wrapper, PAGE_ACTION, menuData.allTimeValues[i], menuData.allTimeLabels[i], labelFont, color, LayoutParams.FILL);
			}
			wrapper.setLayout(boxLayout);
			wrapper.setLayoutParams(LayoutParams.of(2, 5));
			container.addChild(wrapper);
		}
		final LayoutParams wrapperStyle = new LayoutParams();
		wrapperStyle.heightMode = 0;
		wrapperStyle.verticalAlign = 5;
		wrapperStyle.horizontalAlign = 5;
		// The header bar has a fixed height: the label font height plus 28.
		wrapperStyle.height = labelFont.getHeight() + 28;
		container.setLayoutParams(wrapperStyle);
		content.addChild(container);
		final ScrollPanel body = new ScrollPanel();
		body.setLayout(new BoxLayout(4, 2));
		content.addChild(body);
		// items must be non-null; each entry adds one row followed by a divider.
		final MenuItem[] entries = menuData.items;
		for (int i = 0, len = entries.length; i < len; i++)
		{
			final MenuItem entry = entries[i];
			final int fc = (entry.highlighted ? menuData.highlightColor : menuData.normalColor);
			final Font3 textFont = menuData.headerFont;
			final Container row = new Container();
			row.setLayout(rowLayout);
			row.setLayoutParams(rowStyle);
			// rank is zero-based, so it is shown plus one.
			addLabel(row, String.valueOf(entry.rank + 1), textFont, fc, rankStyle);
			final Container textCol = new Container();
			textCol.setLayout(nameColumnLayout);
			textCol.setLayoutParams(nameStyle);
			addLabel(textCol, entry.detail, textFont, fc, LayoutParams.DEFAULT);
			row.addChild(textCol);
			addLabel(row, String.valueOf(entry.points), textFont, fc, scoreStyle);
			body.addChild(row);
			final Divider divider = new Divider();
			divider.setColor(0x80808080);
			body.addChild(divider);
		}
	}

	private static TextLabel addLabel(final Container parent, final String text,
			final Font3 textFont, final int fc, final LayoutParams style)
	{
		final TextLabel label = new TextLabel();
		label.setLayoutParams(style);
		label.setFontAndText(text, textFont);
		label.setColor(fc);
		parent.addChild(label);
		return label;
	}

	private TextLabel addItem(final Container wrapper, final int type,
			int action, final String text, final Font3 font, 
			final int fc, final LayoutParams textStyle)
	{
		final TextLabel label = addLabel(wrapper, text, font, fc, textStyle);
		label.setFlags(48);
		// Packs the value above the 8-bit type: value 3 with type 2 gives 0x302. Values wider than
		// 24 bits lose their high bits in the shift.
		action <<= 8;
		action |= type;
		label.setActionId(action);
		label.setFocusable(true);
		// Clicks come back to notify, which unpacks the id.
		label.addListener(this);
		return label;
	}
}
