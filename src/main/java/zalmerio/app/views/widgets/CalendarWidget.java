/*
 * Shows a month grid with a time field, lets the user pick a day and a time, and reports the
 * choice to registered action listeners. A single Calendar, cal, holds the displayed date. The
 * navigation links change cal through the move methods, and update then redraws the header, the
 * time field and the 42 day cells from it. Clicking a day cell goes through actionPerformed to
 * apply, which joins that cell's date with the typed time, stores the result in cal and fires an
 * "Update Calendar" event. showCalenderWidget wraps the widget in a modal dialog that closes on
 * that event and returns getDate.
 */
package zalmerio.app.views.widgets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;

public class CalendarWidget extends JPanel implements ActionListener {

    protected final SimpleDateFormat monthFormat = new SimpleDateFormat("MMMMM yyyy");
    protected final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    protected final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMMM yyyy");
    /**
     * Must equal dateFormat, a space and timeFormat, because apply builds its input string in that
     * shape and parses it with this pattern.
     */
    protected final SimpleDateFormat format = new SimpleDateFormat("dd MMMMM yyyy HH:mm:ss");

    protected final static Color BG = ZalmerioUIManager.getColor("#4682B4");
    protected final static Color TIME_BG = ZalmerioUIManager.getColor("#87cefa");
    protected final static Color WEEKEND_BG = ZalmerioUIManager.getColor("#dbeaf5");
    protected final static Color SELECTED_BG = ZalmerioUIManager.getColor("#ffb6c1");
    protected final static Color BRIGHT_DAY_FG = ZalmerioUIManager.getColor("#606060");

    JLabel monthLbl;
    JTextField timeFld;
    /**
     * Day cells in reading order with Monday first, so cell i sits in column i % 7 of week i / 7.
     */
    DateCell[] dates;

    LinkLabel nextMonthLink;
    LinkLabel prevMonthLink;
    LinkLabel nextYearLink;
    LinkLabel prevYearLink;

    /**
     * Read by update and getDate, and changed by the move methods, setDate and apply.
     */
    Calendar cal;

	public CalendarWidget() {
		setLayout(new BorderLayout());
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
		JPanel monthPanel = createMonthPanel(manager);
		JPanel datesPanel = createDatesPanel(manager);
		JPanel timePanel = createTimePanel(manager);
		add(monthPanel, BorderLayout.NORTH);
		add(datesPanel, BorderLayout.CENTER);
		add(timePanel, BorderLayout.SOUTH);

		// cal must exist before update runs, and update also needs the three panels built above
		// because it writes monthLbl, timeFld and dates.
		cal = Calendar.getInstance();

		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5,5,5,5), BorderFactory.createLineBorder(BG,2)));
		update();
	}

	public CalendarWidget(Date d) {
		this();
		// setDate ignores a null date, so the widget then keeps showing the current time.
		setDate(d);
	}

	protected JPanel createMonthPanel(ZalmerioUIManager manager) {
		JPanel pnl = new JPanel();
		pnl.setBackground(BG);

		// Each navigation link reports to this widget, and actionPerformed tells the links apart
		// by identity.
		nextMonthLink = manager.createLinkLabel(null, null, manager.createImageIconFromFile("/logeye/images/calendar/img/next.gif"), this);
		prevMonthLink = manager.createLinkLabel(null, null, manager.createImageIconFromFile("/logeye/images/calendar/img/prev.gif"), this);
		nextYearLink =  manager.createLinkLabel(null, null, manager.createImageIconFromFile("/logeye/images/calendar/img/next_year.gif"), this);
		prevYearLink =  manager.createLinkLabel(null, null, manager.createImageIconFromFile("/logeye/images/calendar/img/prev_year.gif"), this);

		monthLbl = manager.createLabel("");
		monthLbl.setForeground(Color.WHITE);
		monthLbl.setHorizontalAlignment(JLabel.CENTER);

		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);
		c.anchor = GridBagConstraints.WEST;
		c.insets.left = 5;

		c.insets.top = 5; c.insets.bottom = 5;

		gb.setConstraints(prevYearLink, c);
		pnl.add(prevYearLink);

		c.gridx = 1;
		gb.setConstraints(prevMonthLink, c);
		pnl.add(prevMonthLink);

		c.gridx = 3;
		c.insets.left = 0;
		c.insets.right = 5;
		c.anchor = GridBagConstraints.EAST;
		gb.setConstraints(nextMonthLink, c);
		pnl.add(nextMonthLink);

		c.gridx = 4;
		gb.setConstraints(nextYearLink, c);
		pnl.add(nextYearLink);

		// The label is added last, but gridx 2 places it between the back and forward links. Its
		// weightx of 1 and horizontal fill let it take all spare width, which keeps the links at
		// the edges.
		c.gridx = 2;
		c.insets.left = 0;
		c.insets.right = 5;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		gb.setConstraints(monthLbl, c);
		pnl.add(monthLbl);

		return pnl;
	}

	protected JPanel createDatesPanel(ZalmerioUIManager manager) {
		JPanel pnl = new JPanel(new GridLayout(7, 7, 1, 1));
		pnl.setBackground(BG);
		String[] headers = {"Mo", "Tu", "We", "Th", "Fr", "Sa", "Su"};
		DateCell cell = null;
		for (int i=0; i<headers.length; i++) {
			cell = createHeaderDateCell(manager, headers[i]);
			pnl.add(cell);
		}

		// There are 42 cells, six weeks under the header row of the 7x7 grid. The link text of
		// each cell is its index, which actionPerformed parses back.
		dates = new DateCell[42];
		for (int i=0; i<dates.length; i++) {
			// i % 7 below 5 covers Monday to Friday, so columns 5 and 6 (Saturday and Sunday) get
			// WEEKEND_BG; update applies the same rule when it resets colours.
			dates[i] = createDateCell(manager, "", String.valueOf(i), (i%7<5) ? Color.WHITE : WEEKEND_BG);
			pnl.add(dates[i]);
		}

		return pnl;
	}

	protected JPanel createTimePanel(ZalmerioUIManager manager) {
		JPanel pnl = new JPanel(new FlowLayout(5));
		JLabel lbl = manager.createLabel("Time:");
		// The text here is appended to the picked day in apply and must parse as HH:mm:ss, e.g.
		// "09:15:00"; every redraw overwrites it with cal's time.
		timeFld = manager.createTextField("", 10);
		lbl.setForeground(Color.WHITE);

		pnl.add(lbl);
		pnl.add(timeFld);
		pnl.setBackground(TIME_BG);
		return pnl;
	}

	protected DateCell createHeaderDateCell(ZalmerioUIManager manager, String txt) {
		JLabel lbl = manager.createLabel(txt);
		lbl.setHorizontalAlignment(JLabel.CENTER);
		lbl.setForeground(Color.WHITE);
		DateCell cell = new DateCell(lbl);
		cell.setBackground(TIME_BG);
		return cell;
	}

	protected DateCell createDateCell(ZalmerioUIManager manager, String txt, String link, Color bg) {
		LinkLabel lbl = manager.createLinkLabel(txt, link, this);
		lbl.setHorizontalAlignment(JLabel.CENTER);
		lbl.setForeground(Color.BLACK);
		DateCell cell = new DateCell(lbl);
		cell.setBackground(bg);
		return cell;
	}

	public void actionPerformed(ActionEvent event) {
		Object obj = event.getSource();

		if (obj == nextMonthLink) {
			moveNextMonth();
			update();
		}
		else if (obj == prevMonthLink) {
			movePrevMonth();
			update();
		}
		else if (obj == nextYearLink) {
			moveNextYear();
			update();
		}
		else if (obj == prevYearLink) {
			movePrevYear();
			update();
		}
		else  {
			// Any source other than the four navigation links is taken to be a day cell's
			// LinkLabel, whose link text is its index from 0 to 41.
			LinkLabel link = (LinkLabel)obj;
			int index = Integer.parseInt(link.getLink());
			apply(index);
		}
	}

	/**
	 * Joins the cell's day, as written by dateFormat, with the typed time, e.g. plus " 14:30:00",
	 * and parses the result with format. If the text does not parse, for instance "14:30" with no
	 * seconds, the exception is caught: cal keeps its value and no event fires, so a dialog from
	 * showCalenderWidget stays open.
	 */
	protected void apply(int index) {
		try {
			String str = dateFormat.format(dates[index].d) + " " + timeFld.getText().trim();
			Date d = format.parse(str);
			cal.setTime(d);

			fireActionPerformed();
		} catch(Exception e)  {}
	}

	/**
	 * A null date leaves cal and the display unchanged.
	 */
	public void setDate(Date d) {
		if (d != null) {
			cal.setTime(d);
			update();
		}
	}

	/**
	 * Returns whatever cal holds: the last applied or set date, or the date reached by navigation,
	 * because the move methods change cal as well.
	 */
	public Date getDate() {
		return cal.getTime();
	}


	/**
	 * roll changes only MONTH, so moving on from December wraps to January of the same year.
	 * Landing on the minimum month shows that this wrap happened, and the year is then rolled
	 * forward too.
	 */
	protected void moveNextMonth() {
		cal.roll(Calendar.MONTH, true);
		if (cal.get(Calendar.MONTH) == cal.getMinimum(Calendar.MONTH))
			moveNextYear();
	}

	/**
	 * Mirrors moveNextMonth: rolling back from January gives the maximum month, December in the
	 * Gregorian calendar, so the year is rolled back once as well.
	 */
	protected void movePrevMonth() {
		cal.roll(Calendar.MONTH, false);
		if (cal.get(Calendar.MONTH) == cal.getMaximum(Calendar.MONTH))
			movePrevYear();
	}

	protected void moveNextYear() {
		cal.roll(Calendar.YEAR, true);
	}

	protected void movePrevYear() {
		cal.roll(Calendar.YEAR, false);
	}

	/**
	 * Redraws everything from cal. It moves cal around while filling the cells and restores the
	 * saved d at the end, so callers see cal unchanged.
	 */
	protected void update() {
		Date d = cal.getTime();
		monthLbl.setText(monthFormat.format(d));
		timeFld.setText(timeFormat.format(d));

		int date = cal.get(Calendar.DAY_OF_MONTH);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		// DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so adding 5 mod 7 gives a Monday-first
		// column: Monday 2 gives 0 and Sunday 1 gives 6. A month starting on Wednesday (4) puts
		// day 1 in dates[2].
		int index = (cal.get(Calendar.DAY_OF_WEEK) + 5)%7;

		// The shown month; each forward cell is compared against it to dim days that spill into
		// the next month.
		int month = cal.get(Calendar.MONTH);
		int dateIndex = -1;
		int monthIndex = -1;

		Date currDate = cal.getTime();

		// Fills from the first of the month to the end of the 42-cell grid. Cells past the month's
		// end get the following month's days, drawn in the dimmer colour.
		for (int i=index; i<dates.length; i++) {

			dateIndex = cal.get(Calendar.DAY_OF_MONTH);
			monthIndex = cal.get(Calendar.MONTH);
			// Backgrounds are reset on every redraw so that the previous SELECTED_BG highlight
			// does not persist.
			dates[i].setBackground((i%7<5) ? Color.WHITE : WEEKEND_BG);
			dates[i].setDate(cal.getTime());
			dates[i].setText("<html><u>" + dateIndex + "</u></html>");
			if (monthIndex != month)
				dates[i].getLabel().setForeground(BRIGHT_DAY_FG);
			else
				dates[i].getLabel().setForeground(Color.BLACK);
			// roll wraps within the month without changing MONTH, so the month is advanced by hand
			// once the day reaches the month's last day.
			cal.roll(Calendar.DAY_OF_MONTH, true);

			// The check uses getActualMaximum, the length of this month.
			if (dateIndex == cal.getActualMaximum(Calendar.DAY_OF_MONTH))
				moveNextMonth();
		}

		// cal is back on day 1 of the shown month, and moving one month back keeps day 1. As a
		// result, the first backward roll below wraps to the previous month's last day.
		cal.setTime(currDate);
		movePrevMonth();

		// Fills the columns before index from right to left. With index 2 and a 31-day previous
		// month, dates[1] gets 31 and dates[0] gets 30, all drawn dim.
		for (int i=index; --i>=0; ) {
			cal.roll(Calendar.DAY_OF_MONTH, false);
			dateIndex = cal.get(Calendar.DAY_OF_MONTH);
			dates[i].setBackground((i%7<5) ? Color.WHITE : WEEKEND_BG);
			dates[i].setDate(cal.getTime());
			dates[i].setText("<html><u>" + dateIndex + "</u></html>");
			dates[i].getLabel().setForeground(BRIGHT_DAY_FG);

			if (dateIndex == cal.getMinimum(Calendar.DAY_OF_MONTH))
				movePrevMonth();
		}

		// Highlights the day held before the fill. index + date - 1 stays within the six weeks,
		// for example a 31st in column 6 gives 6 + 31 - 1 = 36.
		dates[index + date - 1].setBackground(SELECTED_BG);

		// Restores the full date and time saved at the start, undoing the day-1 and month moves
		// above.
		cal.setTime(d);
	}


	/**
	 * Uses the listenerList inherited from JComponent.
	 */
	public void addActionListener(ActionListener l) {
	  listenerList.add(ActionListener.class, l);
  	}

  	public void removeActionListener(ActionListener l) {
    	listenerList.remove(ActionListener.class, l);
  	}

  	/**
  	 * Walks the class/listener pairs from the end, so the most recently added listener is called
  	 * first. The event is built once, on the first match, and is never built when no listener is
  	 * registered.
  	 */
  	protected void fireActionPerformed() {
  		Object[] listeners = listenerList.getListenerList();
  		ActionEvent e = null;
    	for (int i  = listeners.length - 2; i >= 0; i-=2)
      		if (listeners[i]==ActionListener.class) {
        		if (e == null) {
            		String actionCommand = "Update Calendar";
            		e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand, System.currentTimeMillis(), 0);
          		}

        		((ActionListener)listeners[i+1]).actionPerformed(e);
      		}
  	}


  	/**
  	 * One grid cell. It fills itself with its label and keeps d, the date that update assigns and
  	 * apply reads; the seven header cells never get a date.
  	 */
  	class DateCell extends JPanel {

	  	JLabel label;
  		Date d;

		public DateCell(JLabel label) {
			this.label = label;
			setLayout(new BorderLayout());
			add(label);
		}

		public JLabel getLabel() {
			return label;
		}

		public void setText(String txt) {
			label.setText(txt);
		}

		public void setDate(Date d) {
			this.d = d;
		}
  	}

  	/**
  	 * Empty options remove JOptionPane's default buttons, so the dialog is hidden by the listener
  	 * when a day is applied, or closed by the window itself. createDialog returns a modal dialog,
  	 * so show blocks until then. The method returns the date cal holds at that point, which is the
  	 * navigated date if no day was picked.
  	 */
  	public static Date showCalenderWidget(Component parentComponent, Date d) {
  		final CalendarWidget calWidget = new CalendarWidget(d);
  		JOptionPane pane = new JOptionPane(calWidget, JOptionPane.PLAIN_MESSAGE);
  		pane.setOptions(new Object[] { });
  		pane.setBackground(Color.WHITE);
  		pane.setBorder(null);
  		pane.setPreferredSize(new Dimension(223,240));

  		final JDialog dialog = pane.createDialog(parentComponent, "Calendar");
  		calWidget.addActionListener(new ActionListener() {
  			public void actionPerformed(ActionEvent e) {
  				dialog.setVisible(false);
  			}
  		});
  		dialog.show();
  		return calWidget.getDate();
  	}


}
