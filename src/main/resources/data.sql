-- Seed rows for a first start. MERGE ... KEY keeps the script repeatable on a shared in-memory database.
-- Non-ASCII text is written as U&'' escapes so the script reads the same in any platform encoding.

-- client ibps / ibps-secret
MERGE INTO IBPS_AUTH_CLIENT (ID_, CLIENT_ID_, CLIENT_SECRET_, CLIENT_URI_, SCOPE_, GRANT_TYPES_, STATUS_, EXPIRE_TIME_) KEY (ID_)
	VALUES ('1', 'ibps', 'ibps-secret', 'localhost', 'sso', 'authorization_code,password_credentials,client_credentials', 'pass', '2099-12-31 23:59:59');

-- super user admin / 123456 (SHA-256 hex), fullname "administrator" in Chinese
MERGE INTO IBPS_PARTY_USER (ID_, ACCOUNT_, PASSWORD_, FULLNAME_, IS_SUPER_, TENANT_ID_, CREATE_TIME_, UPDATE_TIME_) KEY (ID_)
	VALUES ('1', 'admin', '8d969eef6ecad3c29a3a629280e686cf0c3f5d5a86aff3ca12020c923adc6c92', U&'\7ba1\7406\5458', 'Y', NULL, CURRENT_TIMESTAMP, NULL);
MERGE INTO IBPS_PARTY_EMPLOYEE (ID_, NAME_, STATUS_, MOBILE_, EMAIL_) KEY (ID_)
	VALUES ('1', U&'\7ba1\7406\5458', 'actived', '13800000000', 'admin@example.com');

-- tenant t1 in the shared schema (no data-source alias)
MERGE INTO IBPS_TENANT (ID_, NAME_, DS_ALIAS_) KEY (ID_) VALUES ('t1', 'Tenant 1', '');

-- locale messages: login.title and login.username in zh_CN and en
MERGE INTO IBPS_I18N_CONTENT (KEY_, LOCALE_, CONTENT_) KEY (KEY_, LOCALE_) VALUES ('login.title', 'zh_CN', U&'\767b\5f55');
MERGE INTO IBPS_I18N_CONTENT (KEY_, LOCALE_, CONTENT_) KEY (KEY_, LOCALE_) VALUES ('login.title', 'en', 'Login');
MERGE INTO IBPS_I18N_CONTENT (KEY_, LOCALE_, CONTENT_) KEY (KEY_, LOCALE_) VALUES ('login.username', 'zh_CN', U&'\7528\6237\540d');
MERGE INTO IBPS_I18N_CONTENT (KEY_, LOCALE_, CONTENT_) KEY (KEY_, LOCALE_) VALUES ('login.username', 'en', 'Username');
