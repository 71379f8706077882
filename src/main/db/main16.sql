-- Main database main16 (Base.sMainDb), shipped empty. Numeric columns are INTEGER so the string-bound
-- values compare and sort as numbers; train numbers, class digits and platforms stay TEXT (leading zeros).
-- The UNIQUE keys are the ones INSERT OR REPLACE / OR IGNORE rely on.
CREATE TABLE AvCal (FromStationID INTEGER, ThruStationID INTEGER, ToStationID INTEGER, TrainID INTEGER,
  TrainNumber TEXT, TrainName TEXT, TrainType INTEGER, AvlClasses TEXT, FetchClasses TEXT,
  RunDateFromNum INTEGER, RunDateToNum INTEGER, Fares TEXT,
  TrainFromStationID INTEGER, TrainFromStationCode TEXT, TrainFromStationName TEXT,
  TrainThruStationID INTEGER, TrainThruStationCode TEXT, TrainThruStationName TEXT,
  TrainToStationID INTEGER, TrainToStationCode TEXT, TrainToStationName TEXT,
  FromDepTime INTEGER, FromPFNum TEXT, FromDaysOfWeek INTEGER,
  ThruArrTime INTEGER, ThruDepTime INTEGER, ThruPFNum TEXT, ThruDaysOfWeek INTEGER,
  ToArrTime INTEGER, ToPFNum TEXT, ToDaysOfWeek INTEGER,
  JourneyLegs INTEGER, Km INTEGER, TravelTime INTEGER, NumHalts INTEGER,
  Path1 TEXT, Path2 TEXT, PathFirstDateNum INTEGER, TTUpdatedOnNum INTEGER, UpdatedOnNum INTEGER,
  UNIQUE (FromStationID, ThruStationID, ToStationID, TrainID));
CREATE TABLE TrainAvCal (TrainID INTEGER, FromStationID INTEGER, ToStationID INTEGER, TrainNumber TEXT, TrainName TEXT,
  FromSeq INTEGER, ToSeq INTEGER, StationList TEXT, ColHeader TEXT, RunDateFromNum INTEGER, RunDateToNum INTEGER,
  TrainType INTEGER, DepartureDaysOfWeek INTEGER, AvlClasses TEXT, FetchClasses TEXT, Path TEXT,
  PathFirstDateNum INTEGER, TTUpdatedOnNum INTEGER, UpdatedOnNum INTEGER,
  UNIQUE (TrainID, FromStationID, ToStationID));
CREATE TABLE Train (TrainID INTEGER, FromStationID INTEGER, ToStationID INTEGER, Content TEXT, UpdatedOnNum INTEGER,
  UNIQUE (TrainID, FromStationID, ToStationID));
CREATE TABLE TrainTT (TrainID INTEGER, FromStationID INTEGER, ToStationID INTEGER, Content TEXT, UpdatedOnNum INTEGER,
  UNIQUE (TrainID, FromStationID, ToStationID));
CREATE TABLE TrainStat (TrainID INTEGER PRIMARY KEY, Status TEXT, UpdatedOnNum INTEGER);
CREATE TABLE PNR (PNRNumber INTEGER PRIMARY KEY, Content TEXT, JourneyDateNum INTEGER);
CREATE TABLE Forum (TrainBlogID INTEGER, ReplyNum INTEGER, GroupTypeID INTEGER, Content TEXT, Read INTEGER,
  UpdatedOnNumSort INTEGER, UNIQUE (TrainBlogID, ReplyNum));
CREATE TABLE KeyValue (Key TEXT PRIMARY KEY, Value TEXT, UpdatedOnNum INTEGER);
