/*
 * Holds what the user enters to plan work: start and end time, work order, location and
 * description. It turns these into one queued outgoing message. The end time is derived from the
 * start plus a default length read from general settings, and setEndDate only accepts a later
 * time. createMaSendMessage either creates a new work order together with its planning or plans an
 * existing one, then stores the composed message through MaSendOp.
 */
package com.dalnolia.app.gui.fragments.planning;

import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.GeneralSettingsOp;
import com.dalnolia.app.dao.LocationOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.messages.MASendDAO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class PlanWorkOrderDO implements Serializable
{
    public Date getStartDate() { return mStartDate; }
    /**
     * A null start becomes the current time. Every call resets the end to the start plus the
     * default work order length in minutes; for example, 09:00 with a length of 60 gives 10:00.
     * Any custom end must therefore be set after the start.
     */
    public void setStartDate(Date startDate)
    {
        mStartDate = startDate == null ? new Date() : startDate;

        Calendar cal = GregorianCalendar.getInstance(AppPreferences.AppCultureInfo());
        cal.setTime(mStartDate);
        cal.add(Calendar.MINUTE, GeneralSettingsOp.getRow().getDefaultWorkorderLength());
        mEndDate = cal.getTime();
    }

    public Date getEndDate() { return mEndDate; }
    public void setEndDate(Date endDate)
    {
        // An end equal to or earlier than the start is ignored, and the previous end is kept.
        if (endDate.after(mStartDate))
        {
            mEndDate = endDate;
        }
    }

    public WorkOrderOp.RowData getWorkOrder() { return mWorkOrder; }
    public void setWorkOrder(WorkOrderOp.RowData workOrder) { mWorkOrder = workOrder; }

    public LocationOp.RowData getLocation() { return mLocation; }
    public void setLocation(LocationOp.RowData location) { mLocation = location; }

    public String getWorkDescription() { return mWorkDescription; }
    public void setWorkDescription(String workDescription) { mWorkDescription = workDescription; }

    public PlanWorkOrderDO() { this(new Date()); }
    /**
     * Fields go through the setters so the end date is derived. The work order and location start
     * as new rows from their Op classes.
     */
    public PlanWorkOrderDO(Date startDate)
    {
        mStartDate = null;
        mEndDate = null;
        mWorkOrder = null;
        mLocation = null;
        mWorkDescription = null;

        setStartDate(startDate);
        setWorkDescription("");
        setWorkOrder(WorkOrderOp.newRow());
        setLocation(LocationOp.newRow());
    }

    public boolean createMaSendMessage()
    {
        String sSql = "";
        List<String> sqlList = new ArrayList<String>();
        Date sendDate = new Date();

        // An empty work order sends the "InsertWorkorderWithPlannings" statement with a new work
        // order plus a planning that uses id 0. Otherwise sSql stays empty and only a planning for
        // the existing row id is sent.
        if (getWorkOrder().getIsEmpty())
        {
            // Workorder and planning

            sSql = "InsertWorkorderWithPlannings";
            // The temporary key is "temp||", then the user id padded to six digits, then the send
            // time. For example, user 42 gives temp||000042 followed by the XML timestamp.
            sqlList.add(WorkOrderOp.composeSingleTableUpdateMessage(String.format("temp||%s%s", String.format("%06d", AppPreferences.getLoggedInUserId()), DateOp.toXmlString(sendDate)), getWorkDescription(), Long.toString(getLocation().getRowId()), getLocation().getName(), getLocation().getAddress(), getLocation().getCity(), getLocation().getZipcode(), getLocation().getPhoneNumber(), getLocation().getEmailAddress()));
            sqlList.add(PlanningOp.composeSingleTableUpdateMessage(0, getStartDate(), getEndDate()));
        }
        else
        {
            // Planning only

            sqlList.add(PlanningOp.composeSingleTableUpdateMessage(getWorkOrder().getRowId(), getStartDate(), getEndDate()));
        }

        // Uses the same sendDate as the temporary key for the message header, and returns whether
        // MaSendOp stored the row.
        return MaSendOp.insertMASendRow(MASendDAO.composeUpdateTableMessage(DateOp.toXmlString(sendDate), sqlList, sSql), new Date());
    }

    private Date         mStartDate;
    private Date         mEndDate;
    private WorkOrderOp.RowData     mWorkOrder;
    private LocationOp.RowData      mLocation;
    private String       mWorkDescription;
}
