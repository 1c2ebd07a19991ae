-- Main database of a new site at release 23. DbUtils.install runs it one statement at a time,
-- with the configured schema in place of the one named here, and then adds the system content row.
CREATE TABLE `vivdocs`.`const` (
  `const_var` VARCHAR(64) NOT NULL,
  `const_val` VARCHAR(255),
  PRIMARY KEY (`const_var`)
);
CREATE TABLE `vivdocs`.`site` (
  `site_id` INT NOT NULL AUTO_INCREMENT,
  `site_uid` BINARY(16),
  `site_name` VARCHAR(255),
  `site_modified` DATETIME,
  PRIMARY KEY (`site_id`)
);
CREATE TABLE `vivdocs`.`storage` (
  `storage_id` INT NOT NULL AUTO_INCREMENT,
  `storage_opened` DATETIME,
  `storage_closed` DATETIME,
  `storage_jndiname` VARCHAR(255),
  `storage_database` VARCHAR(64),
  `storage_user` VARCHAR(64),
  `storage_password` VARCHAR(255),
  PRIMARY KEY (`storage_id`)
);
CREATE TABLE `vivdocs`.`cnt` (
  `lid` INT NOT NULL AUTO_INCREMENT,
  `uid` BINARY(16),
  `cnt_class_id` INT,
  `cnt_site_id` INT,
  `cnt_uiclass_id` INT,
  `cnt_modified` DATETIME,
  `cnt_modifier_lid` INT,
  `cnt_created` DATETIME,
  `cnt_creator_lid` INT,
  `cnt_dep_lid` INT,
  `cnt_parent_lid` INT,
  `cnt_items` INT DEFAULT 0,
  `cnt_expitems` INT DEFAULT 0,
  `cnt_size` INT,
  `cnt_removed` INT DEFAULT 0,
  `cnt_public` INT,
  PRIMARY KEY (`lid`)
);
CREATE TABLE `vivdocs`.`subj` (
  `subj_lid` INT,
  `subj_title` TEXT,
  `subj_comment` TEXT,
  `subj_url` TEXT
);
CREATE TABLE `vivdocs`.`data` (
  `data_lid` INT,
  `data_storage_id` INT,
  `data_data` LONGBLOB,
  `data_modified` DATETIME
);
CREATE TABLE `vivdocs`.`attach` (
  `attach_lid` INT,
  `attach_filename` VARCHAR(255),
  `attach_file_hash` VARBINARY(64),
  `attach_storage_id` INT,
  `attach_modified` DATETIME
);
CREATE TABLE `vivdocs`.`file` (
  `file_hash` VARBINARY(64),
  `file_size` INT,
  `file_mimetype_id` INT,
  `file_storage_id` INT
);
CREATE TABLE `vivdocs`.`mimetype` (
  `mimetype_id` INT NOT NULL AUTO_INCREMENT,
  `mimetype_name` VARCHAR(255),
  PRIMARY KEY (`mimetype_id`)
);
CREATE TABLE `vivdocs`.`acl` (
  `acl_cnt_lid` INT,
  `acl_add_lid` INT,
  `acl_usr_lid` INT,
  `acl_level` INT,
  `acl_modified` DATETIME,
  `acl_plain` INT
);
CREATE TABLE `vivdocs`.`content` (
  `content_container_lid` INT NOT NULL,
  `content_content_lid` INT NOT NULL,
  `content_category_id` INT,
  `content_modified` DATETIME,
  `content_remove` INT DEFAULT 0,
  PRIMARY KEY (`content_container_lid`, `content_content_lid`)
);
CREATE TABLE `vivdocs`.`category` (
  `category_id` INT NOT NULL AUTO_INCREMENT,
  `category_name` VARCHAR(255),
  `category_modified` DATETIME,
  `category_removed` DATETIME,
  `category_replaced` INT,
  PRIMARY KEY (`category_id`)
);
CREATE TABLE `vivdocs`.`usr` (
  `usr_lid` INT,
  `usr_firstname` VARCHAR(255),
  `usr_middleinitials` VARCHAR(255),
  `usr_lastname` VARCHAR(255),
  `usr_title` VARCHAR(255),
  `usr_acatitle` VARCHAR(255),
  `usr_firstname_to` VARCHAR(255),
  `usr_lastname_to` VARCHAR(255),
  `usr_title_to` VARCHAR(255),
  `usr_acatitle_to` VARCHAR(255),
  `usr_firstname_from` VARCHAR(255),
  `usr_lastname_from` VARCHAR(255),
  `usr_title_from` VARCHAR(255),
  `usr_acatitle_from` VARCHAR(255),
  `usr_firstname_v` VARCHAR(255),
  `usr_lastname_v` VARCHAR(255),
  `usr_title_v` VARCHAR(255),
  `usr_acatitle_v` VARCHAR(255),
  `usr_login` VARCHAR(255),
  `usr_password` VARCHAR(255),
  `usr_ch` INT,
  `usr_co` INT,
  `usr_isglobal` INT,
  `usr_calendar_id` INT,
  `usr_digest` VARBINARY(255),
  `usr_netname` VARCHAR(255),
  `usr_prefnullcomm` INT
);
CREATE TABLE `vivdocs`.`dep` (
  `dep_lid` INT,
  `dep_name` VARCHAR(255),
  `dep_header_lid` INT,
  `dep_index` VARCHAR(255)
);
CREATE TABLE `vivdocs`.`org` (
  `org_lid` INT,
  `org_name` VARCHAR(255),
  `org_isholding` INT,
  `org_isglobal` INT,
  `org_duplicateof` INT,
  `org_officialname` TEXT,
  `org_country` VARCHAR(3),
  `org_region` VARCHAR(32),
  `org_ogrn` VARCHAR(32),
  `org_inn` VARCHAR(32),
  `org_okpo` VARCHAR(32),
  `org_kpp` VARCHAR(32),
  `org_business` TEXT
);
CREATE TABLE `vivdocs`.`grname` (
  `grname_lid` INT,
  `grname_md5` BINARY(16)
);
CREATE TABLE `vivdocs`.`comm` (
  `comm_id` INT NOT NULL AUTO_INCREMENT,
  `comm_contact` INT,
  `comm_comment` TEXT,
  `comm_type` INT,
  `comm_isprimary` INT DEFAULT 1,
  `comm_ispublic` INT DEFAULT 1,
  `comm_address` TEXT,
  `comm_modified` DATETIME,
  `comm_ispreffered` INT DEFAULT 1,
  PRIMARY KEY (`comm_id`)
);
CREATE TABLE `vivdocs`.`assistant` (
  `assistant_lid` INT,
  `assistant_usr_lid` INT,
  `assistant_assisttype` INT,
  `assistant_modified` DATETIME,
  `assistant_validto` DATETIME
);
CREATE TABLE `vivdocs`.`calendar` (
  `calendar_id` INT NOT NULL,
  `calendar_name` VARCHAR(255),
  `calendar_modified` DATETIME,
  PRIMARY KEY (`calendar_id`)
);
CREATE TABLE `vivdocs`.`day` (
  `day_calendar_id` INT,
  `day_date` DATE,
  `day_modified` DATETIME,
  `day_category` INT
);
CREATE TABLE `vivdocs`.`corr` (
  `corr_doc_lid` INT,
  `corr_corr_lid` INT,
  `corr_org_lid` INT,
  `corr_relation` INT
);
CREATE TABLE `vivdocs`.`doc` (
  `doc_lid` INT,
  `doc_reg_lid` INT,
  `doc_idx0` INT,
  `doc_idx1` INT,
  `doc_regdate` DATETIME,
  `doc_regnumber` VARCHAR(255),
  `doc_isconfidential` INT,
  `doc_doctype` INT,
  `doc_extnumber` VARCHAR(255),
  `doc_extdate` DATETIME,
  `doc_template_lid` INT,
  `doc_registrated` INT DEFAULT 0
);
CREATE TABLE `vivdocs`.`docrel` (
  `docrel_doc_lid` INT,
  `docrel_relatedto_lid` INT,
  `docrel_relation` INT,
  `docrel_modified` DATETIME
);
CREATE TABLE `vivdocs`.`template` (
  `template_lid` INT,
  `template_versionof` INT,
  `template_name` VARCHAR(255),
  `template_reg_category` VARCHAR(255),
  `template_regsearch` INT,
  `template_deffolder_lid` INT,
  `template_tmpfolder_lid` INT,
  `template_dtopic` VARCHAR(255),
  `template_dtype` INT DEFAULT 0,
  `template_addressing` INT
);
CREATE TABLE `vivdocs`.`reg` (
  `reg_lid` INT,
  `reg_topic` VARCHAR(255),
  `reg_format` VARCHAR(255),
  `reg_category` VARCHAR(255),
  `reg_istemplate` INT,
  `reg_created` DATETIME,
  `reg_closed` DATETIME,
  `reg_startfrom` INT,
  `reg_manager` INT
);
CREATE TABLE `vivdocs`.`arch` (
  `arch_lid` INT,
  `arch_opened` DATETIME,
  `arch_closed` DATETIME,
  `arch_period` INT,
  `arch_ttl` INT,
  `arch_modified` DATETIME,
  `arch_index` VARCHAR(255)
);
CREATE TABLE `vivdocs`.`nom` (
  `nom_lid` INT,
  `nom_year` INT,
  `nom_idx` VARCHAR(255)
);
CREATE TABLE `vivdocs`.`task` (
  `task_lid` INT,
  `task_modified` DATETIME,
  `task_history` INT DEFAULT 0,
  `task_to_name` VARCHAR(255),
  `task_to_dep_lid` INT,
  `task_from_name` VARCHAR(255),
  `task_from_dep_lid` INT,
  `task_ctrl_name` VARCHAR(255),
  `task_ctrl_dep_lid` INT,
  `task_created` DATETIME,
  `task_closed` DATETIME,
  `task_parent_lid` INT,
  `task_thread_lid` INT,
  `task_start_date` DATETIME,
  `task_runtype` INT,
  `task_dtch_denied` INT,
  `task_isconfidential` INT,
  `task_alert_days` INT,
  `task_alert_date` DATETIME,
  `task_importance` INT,
  `task_routin_id` INT,
  `task_ctrl_date` DATETIME,
  `task_status` INT DEFAULT 0,
  `task_procent` INT,
  `task_review_version` DATETIME,
  `task_requested_date` DATETIME,
  `task_report_date` DATETIME,
  `task_result` INT,
  `task_comment` TEXT,
  `task_subject` TEXT
);
CREATE TABLE `vivdocs`.`routin` (
  `routin_id` INT NOT NULL AUTO_INCREMENT,
  `routin_template_lid` INT,
  `routin_prev_id` INT,
  `routin_uid` BINARY(16),
  `routin_data` LONGBLOB,
  PRIMARY KEY (`routin_id`)
);
CREATE TABLE `vivdocs`.`routexec` (
  `routexec_usr_id` INT,
  `routexec_routin_id` INT
);
CREATE TABLE `vivdocs`.`message` (
  `message_uid` BINARY(16),
  `message_recipient` INT,
  `message_sender` INT,
  `message_readed` INT,
  `message_link` INT,
  `message_url` TEXT,
  `message_text` TEXT,
  `message_linkinfo` TEXT,
  `message_sended` INT DEFAULT 0,
  `message_timestamp` DATETIME
);
CREATE TABLE `vivdocs`.`listener` (
  `listener_obj_lid` INT,
  `listener_requestor_lid` INT,
  `listener_statuschange` INT,
  `listener_overdue` INT,
  `listener_modify` INT
);
CREATE TABLE `vivdocs`.`rule` (
  `rule_uid` BINARY(16),
  `rule_owner` INT,
  `rule_type` INT,
  `rule_enabled` INT,
  `rule_from_date` DATETIME,
  `rule_to_date` DATETIME,
  `rule_order` INT,
  `rule_delegated` INT,
  `rule_xml` LONGBLOB
);
CREATE TABLE `vivdocs`.`country` (
  `country_id` INT NOT NULL AUTO_INCREMENT,
  `country_name` VARCHAR(255),
  `country_code2` VARCHAR(2),
  `country_code3` VARCHAR(3),
  `country_pref` INT,
  PRIMARY KEY (`country_id`)
);
CREATE TABLE `vivdocs`.`class_okato` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `name` TEXT,
  `code` VARCHAR(32),
  `control_number` VARCHAR(8),
  `parent_id` INT,
  `parent_code` VARCHAR(32),
  `node_count` INT,
  `additional_info` TEXT,
  PRIMARY KEY (`id`)
);
CREATE TABLE `vivdocs`.`class_okved` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `name` TEXT,
  `code` VARCHAR(32),
  `parent_id` INT,
  `parent_code` VARCHAR(32),
  `node_count` INT,
  PRIMARY KEY (`id`)
);
CREATE TABLE `vivdocs`.`cclass` (
  `cclass_id` INT NOT NULL,
  `cclass_name` VARCHAR(255),
  `cclass_title` VARCHAR(255),
  PRIMARY KEY (`cclass_id`)
);
CREATE TABLE `vivdocs`.`portlet` (
  `portlet_uid` BINARY(16) NOT NULL,
  `portlet_title` VARCHAR(255),
  `portlet_class` VARCHAR(255),
  `portlet_context` VARCHAR(255),
  `portlet_restricted` INT DEFAULT 0,
  `portlet_data` LONGBLOB,
  `portlet_modified` DATETIME,
  `portlet_local` INT DEFAULT 0,
  PRIMARY KEY (`portlet_uid`)
);
CREATE TABLE `vivdocs`.`uportlet` (
  `uportlet_uid` BINARY(16),
  `uportlet_portlet_uid` BINARY(16),
  `uportlet_page_uid` BINARY(16),
  `uportlet_user_lid` INT,
  `uportlet_data` LONGBLOB
);
CREATE TABLE `vivdocs`.`page` (
  `page_uid` BINARY(16),
  `page_user_lid` INT,
  `page_idx` INT,
  `page_data` LONGTEXT
);
CREATE TABLE `vivdocs`.`thread` (
  `thread_name` VARCHAR(128) NOT NULL,
  `thread_lastrun` DATETIME,
  `thread_success` DATETIME,
  `thread_data` LONGBLOB,
  PRIMARY KEY (`thread_name`)
);
CREATE TABLE `vivdocs`.`request` (
  `request_id` INT NOT NULL AUTO_INCREMENT,
  `request_type` INT,
  `request_data` LONGBLOB,
  `request_created` DATETIME,
  `request_complited` DATETIME,
  PRIMARY KEY (`request_id`)
);
INSERT INTO `vivdocs`.`const` (`const_var`, `const_val`) VALUES ('RELEASE', '23');
-- Portlets of the web app, dispatched locally. Each reads <context>/WEB-INF/portlet.xml.
INSERT INTO `vivdocs`.`portlet` (`portlet_uid`, `portlet_title`, `portlet_class`, `portlet_context`, `portlet_restricted`, `portlet_local`, `portlet_modified`) VALUES
  (UNHEX('0000000000000000000000000000000A'), 'Кабинет', 'org.rentario.portlets.cabinet.Cabinet', '/portlets/cabinet', 0, 1, NOW()),
  (UNHEX('0000000000000000000000000000000B'), 'Библиотека', 'org.rentario.portlets.library.Library', '/portlets/library', 0, 1, NOW()),
  (UNHEX('0000000000000000000000000000000C'), 'Справочник', 'org.rentario.portlets.directory.Directory', '/portlets/directory', 0, 1, NOW()),
  (UNHEX('0000000000000000000000000000000D'), 'Вложение', 'org.rentario.portlets.attachment.Attachment', '/portlets/attachment', 1, 1, NOW()),
  (UNHEX('0000000000000000000000000000000E'), 'Справка', 'org.rentario.portlets.help.PortalHelp', '/portlets/help', 1, 1, NOW()),
  (UNHEX('0000000000000000000000000000000F'), 'Настройки', 'org.rentario.portlets.preferences.Preferences', '/portlets/preferences', 1, 1, NOW());
-- The new folder form the library opens by context folder; restricted, so pages don't offer it.
INSERT INTO `vivdocs`.`portlet` (`portlet_uid`, `portlet_title`, `portlet_class`, `portlet_context`, `portlet_restricted`, `portlet_local`, `portlet_modified`) VALUES
  (UNHEX('00000000000000000000000000000010'), 'Новая папка', 'org.rentario.portlets.folder.Folder', '/portlets/folder', 1, 1, NOW());
-- The portlet class that opens content of each class (ids of org.rentario.DoceClass).
INSERT INTO `vivdocs`.`cclass` (`cclass_id`, `cclass_name`, `cclass_title`) VALUES
  (1, 'org.rentario.portlets.directory.Directory', 'Сотрудник'),
  (2, 'org.rentario.portlets.directory.Directory', 'Группа'),
  (3, 'org.rentario.portlets.directory.Directory', 'Подразделение'),
  (4, 'org.rentario.portlets.directory.Directory', 'Организация'),
  (5, 'org.rentario.portlets.directory.Directory', 'Адресат'),
  (6, 'org.rentario.portlets.library.Library', 'Проект'),
  (7, 'org.rentario.portlets.library.Library', 'Страница'),
  (10, 'org.rentario.portlets.library.Library', 'Папка'),
  (14, 'org.rentario.portlets.library.Library', 'Журнал регистрации'),
  (15, 'org.rentario.portlets.library.Library', 'Профиль'),
  (16, 'org.rentario.portlets.attachment.Attachment', 'Файл'),
  (17, 'org.rentario.portlets.attachment.Attachment', 'Ссылка');
-- Countries of the contact forms; country_pref 1 puts a country in the short list.
INSERT INTO `vivdocs`.`country` (`country_name`, `country_code2`, `country_code3`, `country_pref`) VALUES
  ('Россия', 'RU', 'RUS', 1),
  ('Беларусь', 'BY', 'BLR', 0),
  ('Казахстан', 'KZ', 'KAZ', 0),
  ('Украина', 'UA', 'UKR', 0),
  ('Германия', 'DE', 'DEU', 0),
  ('США', 'US', 'USA', 0);
-- A document template for a new site: "Служебная записка" (form: title, text, addressees, signer),
-- routed from its preparation to the signer chosen in the form; signing registers it in the
-- open register of category 'СЗ', numbered СЗ-001, СЗ-002... within a year. Content rows take
-- local ids 2 and 3: the install code adds the system user's row after this script on the same
-- connection, and it must get local id 1, which insert_id hands to the next insert.
INSERT INTO `vivdocs`.`cnt` (`lid`, `uid`, `cnt_class_id`, `cnt_site_id`, `cnt_modified`, `cnt_modifier_lid`, `cnt_created`, `cnt_creator_lid`, `cnt_public`) VALUES
  (2, UNHEX('5D0C0E2A6B1F4C3A9E2D7F1A0B3C4D01'), 12, 1, NOW(), 1, NOW(), 1, 1),
  (3, UNHEX('5D0C0E2A6B1F4C3A9E2D7F1A0B3C4D02'), 14, 1, NOW(), 1, NOW(), 1, 1);
INSERT INTO `vivdocs`.`subj` (`subj_lid`, `subj_title`) VALUES
  (2, 'Служебная записка'),
  (3, 'Журнал служебных записок');
INSERT INTO `vivdocs`.`template` (`template_lid`, `template_name`, `template_reg_category`, `template_regsearch`, `template_dtype`, `template_addressing`) VALUES
  (2, 'Служебная записка', 'СЗ', 0, 0, 1);
-- the form, Base64 of <VivForm><field name="Title" type="0" label="Заголовок" emptyNotAllowed="1"/>
-- <field name="Text" type="1" label="Текст"/><field name="SendTo" type="8" label="Адресаты"/>
-- <field name="Signer" type="9" label="Подписант" emptyNotAllowed="1" allowUserEnter="1"/></VivForm>
-- storage 1 is the one the installer registers first
INSERT INTO `vivdocs`.`data` (`data_lid`, `data_storage_id`, `data_data`, `data_modified`) VALUES
  (2, 1, '<root><item name="form"><v>PFZpdkZvcm0+PGZpZWxkIG5hbWU9IlRpdGxlIiB0eXBlPSIwIiBsYWJlbD0i0JfQsNCz0L7Qu9C+0LLQvtC6IiBlbXB0eU5vdEFsbG93ZWQ9IjEiLz48ZmllbGQgbmFtZT0iVGV4dCIgdHlwZT0iMSIgbGFiZWw9ItCi0LXQutGB0YIiLz48ZmllbGQgbmFtZT0iU2VuZFRvIiB0eXBlPSI4IiBsYWJlbD0i0JDQtNGA0LXRgdCw0YLRiyIvPjxmaWVsZCBuYW1lPSJTaWduZXIiIHR5cGU9IjkiIGxhYmVsPSLQn9C+0LTQv9C40YHQsNC90YIiIGVtcHR5Tm90QWxsb3dlZD0iMSIgYWxsb3dVc2VyRW50ZXI9IjEiLz48L1ZpdkZvcm0+</v></item></root>', NOW());
INSERT INTO `vivdocs`.`routin` (`routin_id`, `routin_template_lid`, `routin_prev_id`, `routin_uid`, `routin_data`) VALUES
  (1, 2, NULL, UNHEX('5D0C0E2A6B1F4C3A9E2D7F1A0B3C4D03'), '<root><item name="template"><v>T5D0C0E2A6B1F4C3A9E2D7F1A0B3C4D01</v></item><item name="Title"><v>Подготовка документа</v></item><item name="Subject"><v>Внести изменения в черновик документа</v></item><item name="Role"><v>0</v></item><item name="Type"><v>TODO</v></item></root>'),
  (2, 2, 1, UNHEX('5D0C0E2A6B1F4C3A9E2D7F1A0B3C4D04'), '<root><item name="template"><v>T5D0C0E2A6B1F4C3A9E2D7F1A0B3C4D01</v></item><item name="Title"><v>Подписание</v></item><item name="Subject"><v>Подписать документ</v></item><item name="Role"><v>6</v></item><item name="Type"><v>SIGN</v></item><item name="linkedField"><v>Signer</v></item><item name="NumDays"><v>3</v></item></root>');
INSERT INTO `vivdocs`.`arch` (`arch_lid`, `arch_opened`, `arch_period`, `arch_ttl`, `arch_modified`, `arch_index`) VALUES
  (3, NOW(), 0, 0, NOW(), 'СЗ');
INSERT INTO `vivdocs`.`reg` (`reg_lid`, `reg_category`, `reg_istemplate`, `reg_created`, `reg_startfrom`) VALUES
  (3, 'СЗ', 0, NOW(), 0);
-- The document application that composeBy:, the cabinet and content of classes 11-13 open;
-- restricted, so pages don't offer it.
INSERT INTO `vivdocs`.`portlet` (`portlet_uid`, `portlet_title`, `portlet_class`, `portlet_context`, `portlet_restricted`, `portlet_local`, `portlet_modified`) VALUES
  (UNHEX('00000000000000000000000000000011'), 'Документ', 'org.rentario.portlets.Document', '/portlets/document', 1, 1, NOW());
-- keep last: no insert of an AUTO_INCREMENT value may follow before the install code's one
SET insert_id = 1;
