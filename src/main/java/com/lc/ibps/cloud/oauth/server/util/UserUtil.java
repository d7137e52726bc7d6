/*
 * Rejects user statuses that block an account. A blank value raises a BaseException, and each of
 * five UserStatus values, matched case-insensitively, raises its own exception carrying an i18n
 * message.
 */
package com.lc.ibps.cloud.oauth.server.util;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.org.constant.UserStatus;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.oauth.exception.DisabledAccountException;
import com.lc.ibps.cloud.oauth.exception.ExpiredAccountException;
import com.lc.ibps.cloud.oauth.exception.InactiveException;
import com.lc.ibps.cloud.oauth.exception.LockedAccountException;
import com.lc.ibps.cloud.oauth.exception.UnknownAccountException;

/**
 * 用户工具类
 *
 */
public class UserUtil {

    public static void verifyStatus(String status) {
        if (StringUtil.isBlank(status)) {
            throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_USER_STATUS_VALUE_EMPTY.getCode(), StateEnum.ILLEGAL_ACCOUNT_USER_STATUS_VALUE_EMPTY.getText());
        }

        // Every check throws, so at most one applies, and a status matching none of the five makes
        // the method return normally.
        if (UserStatus.INACTIVE.getValue().equalsIgnoreCase(status)) {
            throw new InactiveException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.inactive"));
        }

        if (UserStatus.LOCKED.getValue().equalsIgnoreCase(status)) {
            throw new LockedAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.locked"));
        }

        if (UserStatus.EXPIRED.getValue().equalsIgnoreCase(status)) {
            throw new ExpiredAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.expired"));
        }

        if (UserStatus.DISABLED.getValue().equalsIgnoreCase(status)) {
            throw new DisabledAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.disabled"));
        }

        // Deleted accounts raise UnknownAccountException, so they are reported like accounts that
        // do not exist.
        if (UserStatus.DELETED.getValue().equalsIgnoreCase(status)) {
            throw new UnknownAccountException(I18nUtil.getMessage("com.lc.ibps.cloud.oauth.server.provider.BaseProvider.verifyStatus.ex.deleted"));
        }
    }
}
