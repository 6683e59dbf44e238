/*
 * Holds per-user page permissions parsed from JSON kept in a runtime setting, and uses them with
 * the user's type to decide whether a user has office access. Load reads both settings again on
 * each call and builds the list, and hasOfficeAccess checks the back-office type first and only
 * then loads the list.
 */
package com.dalnolia.app.dao;

import com.dalnolia.app.common.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class MenuAuthorization {

    public final String PageName;
    public final long UserId;
    public final boolean CanExecute;
    public final boolean CanSelect;

    /**
     * A record counts as empty only when its page name is blank and its user id is 0; Load drops
     * such records.
     */
    public boolean isEmpty() {
        if (StringUtils.isBlank(PageName) && UserId == 0) {
            return true;
        }

        return false;
    }

    /**
     * optString, optLong and optBoolean return "", 0 and false for missing keys, so an incomplete
     * object does not make the constructor throw.
     */
    public MenuAuthorization(JSONObject jsonObject) {
        this.PageName = jsonObject.optString("PageName");
        this.UserId = jsonObject.optLong("UserId");
        this.CanExecute = jsonObject.optBoolean("CanExecute");
        this.CanSelect = jsonObject.optBoolean("CanSelect");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) { return false; }
        if (obj == this) { return true; }
        if (obj.getClass() != getClass()) { return false; }

        MenuAuthorization other = (MenuAuthorization)obj;
        return new EqualsBuilder()
                .append(PageName, other.PageName)
                .append(UserId, other.UserId)
                .append(CanExecute, other.CanExecute)
                .append(CanSelect, other.CanSelect)
                .isEquals();
    }

    /**
     * Uses only PageName and UserId, a subset of what equals compares, so equal objects still hash
     * alike.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(PageName)
                .append(UserId)
                .toHashCode();
    }

    /**
     * Returns an empty list unless the show setting exists and its value is Yes in any letter
     * case. If parsing fails partway through, the entries read before the failure are kept.
     */
    private static List<MenuAuthorization> Load() {
        List<MenuAuthorization> menuAuthorizationList = new ArrayList<MenuAuthorization>();

        RuntimeSettingOp.RowData showData = RuntimeSettingOp.getRow(RuntimeSettingOp.RuntimeSettingKeys.MenuAuthorizationShow);
        if (!showData.getIsNew() && !showData.getIsEmpty() && !StringUtils.isBlank(showData.getValue()) && showData.getValue().equalsIgnoreCase("Yes")) {
            RuntimeSettingOp.RowData dataData = RuntimeSettingOp.getRow(RuntimeSettingOp.RuntimeSettingKeys.MenuAuthorizationData);

            if (dataData.getIsNew() || dataData.getIsEmpty()) {
                return menuAuthorizationList;   // empty
            }

            try {
                JSONArray json = new JSONArray(dataData.getValue());
                for (int i = 0; i < json.length(); i++) {
                    MenuAuthorization authorization = new MenuAuthorization(json.getJSONObject(i));
                    if (!authorization.isEmpty()) {
                        menuAuthorizationList.add(authorization);
                    }
                }
            } catch (Exception ex) {
                LogHelper.LogError("Invalid menu authorization json.", ex);
            }
        }

        return menuAuthorizationList;
    }

    public static boolean hasOfficeAccess(UserOp.RowData userData) {
        // Null users and users without a stored row id get no access.
        if (userData == null || userData.getRowId() <= 0) {
            return false;
        }

        // if it's a back office user
        if (userData.getType().equalsIgnoreCase(UserOp.UserType.BackOffice.toString())) {
            return true;
        }

        // Any entry for this user with CanExecute set grants access, whatever its PageName.
        for (MenuAuthorization authorization : MenuAuthorization.Load()) {
            if (authorization.UserId == userData.getRowId() && authorization.CanExecute) {
                return true;
            }
        }

        return false;
    }
}
