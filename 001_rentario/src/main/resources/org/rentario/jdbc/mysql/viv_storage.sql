-- Storage database: versions of content data and attachments, and the stored files.
CREATE TABLE IF NOT EXISTS `vivdocs`.`data` (
  `data_lid` INT,
  `data_storage_id` INT,
  `data_data` LONGBLOB,
  `data_modified` DATETIME
);
CREATE TABLE IF NOT EXISTS `vivdocs`.`attach` (
  `attach_lid` INT,
  `attach_filename` VARCHAR(255),
  `attach_file_hash` VARBINARY(64),
  `attach_storage_id` INT,
  `attach_modified` DATETIME
);
CREATE TABLE IF NOT EXISTS `vivdocs`.`file` (
  `file_hash` VARBINARY(64),
  `file_text` LONGBLOB,
  `file_data` LONGBLOB
);
