CREATE TABLE IF NOT EXISTS PrintLog (
  PrintTimestamp TIMESTAMP,
  JobName VARCHAR(255),
  UserName VARCHAR(255),
  PaperCount INT,
  PageCount INT,
  Copies INT,
  PrinterName VARCHAR(255),
  Color TINYINT,
  Duplex TINYINT,
  Nup TINYINT
);
