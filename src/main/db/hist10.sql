-- History database hist10 (Base.sHistDb), shipped empty. Numeric columns are INTEGER so the string-bound
-- values compare and sort as numbers; the UNIQUE keys are the ones INSERT OR REPLACE relies on.
CREATE TABLE SrhHist (_id INTEGER PRIMARY KEY, FromStationID INTEGER, ThruStationID INTEGER, ToStationID INTEGER,
  SearchDescription TEXT, UpdatedOnNum INTEGER, UNIQUE (FromStationID, ThruStationID, ToStationID));
CREATE TABLE TrnHist (_id INTEGER PRIMARY KEY, TrainID INTEGER, FromStationID INTEGER, ToStationID INTEGER,
  TrainDescription TEXT, UpdatedOnNum INTEGER, UNIQUE (TrainID, FromStationID, ToStationID));
CREATE TABLE UrlQ (Type INTEGER, Url TEXT, Params TEXT, UpdatedOnNum INTEGER, UNIQUE (Type, UpdatedOnNum));
