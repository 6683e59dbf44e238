/*
 * Records device positions and turns them into outgoing messages. performGPSStrategyLogic stores
 * each new fix that moved far enough and keeps it in sLastLocation. composeCurrentGPSTag and
 * gpsRegisterLastPosition read the current position through getCurrentLocation, which prefers that
 * cached fix over Android's last known one. composeMASendRowForGPS builds one GPSInformation
 * message from all rows GPSOp lists. gpsRegisterLastPosition queues that message and marks the
 * rows sent.
 */
package com.dalnolia.app.services.gps;

import android.location.Location;
import android.location.LocationManager;

import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.GPSOp;
import com.dalnolia.app.dao.GeneralSettingsOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.messages.MASendDAO;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Records positions in the GPS table and turns them into GPSInformation messages.
 */
public class GPSManager
{
	/**
	 * The last position stored by performGPSStrategyLogic; it is read and written only in
	 * synchronized methods.
	 */
	private static Location sLastLocation;

	/**
	 * Well-known text, longitude first: POINT(4.8952 52.3702).
	 */
	public static String formatCoordinates(double longitude, double latitude)
	{
		// Locale.US keeps the decimal separator a dot whatever the device language, and %.7f fixes
		// seven decimals.
		return String.format(Locale.US, "POINT(%.7f %.7f)", longitude, latitude);
	}

	/**
	 * Stores a position unless it lies closer than GPSMinimumCentimetersMoved to the last one
	 * stored.
	 */
	public static synchronized void performGPSStrategyLogic(Location location)
	{
		if (location == null)
			return;
		// distanceTo gives metres, so the product of 100 is centimetres. For example, a move of
		// 0.3 m is 30 cm, which is skipped when the minimum is 50.
		if (sLastLocation != null && location.distanceTo(sLastLocation) * 100 < GeneralSettingsOp.getRow().getGPSMinimumCentimetersMoved())
			return;
		sLastLocation = location;
		GPSOp.insertRowInGPSTable(location);
	}

	/**
	 * The header's CurrentGPS element: the last position stored or known to Android, else empty.
	 */
	public static String composeCurrentGPSTag()
	{
		Location location = getCurrentLocation();
		return location == null ? "<CurrentGPS/>" : "<CurrentGPS>" + formatCoordinates(location.getLongitude(), location.getLatitude()) + "</CurrentGPS>";
	}

	private static synchronized Location getCurrentLocation()
	{
		if (sLastLocation != null)
			return sLastLocation;
		try
		{
			LocationManager manager = GPSService.getLocationMananger();
			Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// Falls back to the network provider only when the GPS provider knows no position.
			return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		catch (Exception e)
		{
			LogHelper.LogError("GPSManager.getCurrentLocation error.", e);
			return null;
		}
	}

	/**
	 * A GPSInformation message with every unsent GPS row, or "" when there is none.
	 */
	public static String composeMASendRowForGPS(String date)
	{
		try
		{
			List<RowIdOp.RowData> rowIds = GPSOp.getRowIdList();
			if (rowIds.isEmpty())
				return "";

			long userId = AppPreferences.getLoggedInUserId();
			StringBuilder b = new StringBuilder("<Message>");
			// A logged-in user id of 0 means nobody is logged in, so the header uses the last user
			// who logged on.
			b.append(MASendDAO.composeGPSMessageHeader(date, userId != 0 ? userId : AppPreferences.getLastLoggedOnUserId()));
			b.append("<Content><GPSInformation><Columns>");
			for (RowIdOp.RowData rowId : rowIds)
			{
				GPSOp.RowData row = GPSOp.getRow(rowId.getRowId());
				b.append("<GPSRow><GPS>").append(row.getGPS()).append("</GPS>");
				b.append("<GPSAltitude>").append(row.getGPSAltitude()).append("</GPSAltitude>");
				b.append("<Date>").append(DateOp.toXmlString(row.getDate())).append("</Date>");
				b.append("<GPSSource>").append(row.getGPSSource()).append("</GPSSource>");
				b.append("<AccuracyInCentimeters>").append(row.getAccuracyInCentimeters()).append("</AccuracyInCentimeters>");
				b.append("<UserId>").append(row.getUserId()).append("</UserId></GPSRow>");
			}
			b.append("</Columns></GPSInformation></Content></Message>");
			return b.toString();
		}
		catch (Exception e)
		{
			LogHelper.LogError("GPSManager.composeMASendRowForGPS error.", e);
			// A failure returns the same "" as having no rows, so callers queue nothing.
			return "";
		}
	}

	/**
	 * On exit: stores the last known position and queues every unsent position for sending.
	 */
	public static void gpsRegisterLastPosition()
	{
		Location location = getCurrentLocation();
		if (location != null)
			GPSOp.insertRowInGPSTable(location);

		Date now = new Date();
		String message = composeMASendRowForGPS(DateOp.toXmlString(now));
		// Rows are marked sent only after the message was queued, and with the same time the
		// message carries.
		if (!message.isEmpty() && MaSendOp.insertMASendRow(message, now))
			GPSOp.markSentRowsFromGPSTable(now);
	}
}
