package org.rentario.base;

/**
 * Keys of the site profile. getURI reads HOME by name(), so renaming a constant changes the key
 * that is looked up. Ordinals are not used here, so adding constants or changing their order does
 * not affect the lookups shown. Comments marked [config] give sample values.
 */
public enum DoceSiteProfile {
	// секция настроек ядра
	HOME,
	DIGEST_REALM,
	// секция настроек коммуникаций
	ONLY_DEFAULT_COMM,
	DEFAULT_COMM,
	// соответствует полю employee.DOMAIN, нужен для автоматической фильтрации
	// домена в метаданных по информации в профайле и в ActiveDirectory.
	WIN_DOMAIN,
	// формат телефона по умолчанию (напр. "+7-xxx-xxx-xxxx", для вставки в xx все
	// отсавшиеся цифры, применяется при разборе входящих номеров)
	COMM_PHONE_FORMAT,
	// настройки почтового сервера для компонента отправки почты
	SMTP_RELAY_ADDR,
	SMTP_USER_ADDR,
	SMTP_RELAY_PORT,
	SMTP_USER_NAME,
	SMTP_USER_PASSWORD,
	// настройки jabber сервера для компонента отправки jabber
	XMPP_SERVER_ADDR,
	XMPP_SERVER_PORT,
	XMPP_USER_NAME,
	XMPP_USER_PASSWORD,
	// число дней для вновь сформированных заданий и напоминаний
	// кроме напоминаний на которые еще не пришло время
	RT_READ_NUM_DAYS,
	// число дней для вновь сформированных заданий и напоминаний
	RT_REVIEW_NUM_DAYS,
	// число дней для вновь сформированных заданий и напоминаний
	RT_TODO_NUM_DAYS,
	// провайдеры LDAP, перечисленные через ; (config)
	LDAP_PROVIDERS,
	// [config] LDAPS,LDAP,KRB5,...
	LDAP_AUTH_METHOD,
	// [config] javax.naming.directory.BasicAttributes,organizationalPerson,person,...
	LDAP_USER_CLASS,
	// [config] groupOfNames,group
	LDAP_GROUP_CLASS,
	// [config] dc=-domain,dc=ru
	LDAP_BASEDN,
	// [config] предпочтительный атрибут login-name: cn,userPrincipalName,...
	LDAP_LOGIN_ATTRIBUTE,
	// [config] предпочтительный атрибут участника группы: member,distinguishedName,...
	LDAP_MEMBER_ATTRIBUTE,
	// [config] полный фильтр, например "(objectClass=group)"
	LDAP_GROUP_FILTER,
	// [config] режим оптимизации под MS Active Directory: 0,1,2
	LDAP_OPTIMIZE2MSAD,
	// [custom]
	LDAP_PRINCIPAL,
	// [custom]
	LDAP_CREDENTIALS,
	// [custom] полный фильтр, только если поиск пойдет не "по памяти"
	LDAP_USER_FILTER,
	// [config] файл с иконкой
	IMG_LOGO,
	// [config] заголовок страницы (текст в title)
	PORTAL_TITLE,
	// [config] путь к custom.js
	PORTAL_LOGO_JS
};
