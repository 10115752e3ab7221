-- Schema and seed data of the web service stand-in (WebServiceStandIn), run at its start.
CREATE TABLE System (CaseIDPrefix VARCHAR(10), SiteVersion VARCHAR(20));
INSERT INTO System VALUES ('WN', '5.2');

CREATE TABLE Users (UserID INT PRIMARY KEY, UserLoginName VARCHAR(50), UserPassword VARCHAR(50), UserFullName VARCHAR(100),
	UserAdministrator INT, UserHandler INT, UserDecisionmaker INT);
INSERT INTO Users VALUES (1, 'admin', 'admin123', 'Anna Andersson', 1, 1, 1);
INSERT INTO Users VALUES (2, 'user', 'user123', 'Ulf Berg', 0, 0, 0);

CREATE TABLE CaseGroups (CaseGroupID INT PRIMARY KEY, CaseGroupName VARCHAR(100));
INSERT INTO CaseGroups VALUES (1, 'Support'), (2, 'Utveckling');

CREATE TABLE Customers (CustomerID INT PRIMARY KEY, CustomerParentID INT, CustomerName VARCHAR(100));
INSERT INTO Customers VALUES (1, NULL, 'Acme AB'), (2, 1, 'Acme Stockholm');

CREATE TABLE CategoriesLevel1 (Code INT, Name VARCHAR(100));
INSERT INTO CategoriesLevel1 VALUES (1, 'Hårdvara'), (2, 'Mjukvara');
CREATE TABLE CategoriesLevel2 (Category1 INT, Code INT, Name VARCHAR(100));
INSERT INTO CategoriesLevel2 VALUES (1, 1, 'Skrivare'), (2, 1, 'Office');
CREATE TABLE CategoriesLevel3 (Category1 INT, Category2 INT, Code INT, Name VARCHAR(100));
INSERT INTO CategoriesLevel3 VALUES (1, 1, 1, 'Toner');

CREATE TABLE Cases (CaseID INT IDENTITY PRIMARY KEY, CaseName VARCHAR(200), CaseDescription VARCHAR(4000),
	CaseSolution VARCHAR(4000), CaseNotes VARCHAR(4000), CaseCalcDate DATE, CaseReportedDate DATETIME,
	CaseReportedBy VARCHAR(50), CaseStatus INT DEFAULT 0, CaseType INT DEFAULT 0, CasePriority INT DEFAULT 0,
	CaseGroupID INT DEFAULT 0, CaseAssignedTo VARCHAR(50), CaseCategory1 INT DEFAULT 0, CaseCategory2 INT DEFAULT 0,
	CaseCategory3 INT DEFAULT 0, CaseCustomerID INT, CaseChangedDate DATETIME);
INSERT INTO Cases (CaseName, CaseDescription, CaseSolution, CaseNotes, CaseCalcDate, CaseReportedDate, CaseReportedBy,
	CaseStatus, CaseType, CasePriority, CaseGroupID, CaseAssignedTo, CaseCategory1, CaseCategory2, CaseCategory3,
	CaseCustomerID, CaseChangedDate) VALUES
	('Skrivaren skriver inte ut', 'Skrivaren på plan 2 matar inte papper.', '', 'Ring först', '2026-12-20',
		'2026-12-01 08:15:00', 'user', 2, 1, 1, 1, 'admin', 1, 1, 1, 2, '2026-12-03 10:00:00'),
	('Ny dator till ekonomi', 'En bärbar dator till den nya ekonomen.', '', '', NULL,
		'2026-12-02 09:30:00', 'user', 0, 2, 0, 2, NULL, 1, 0, 0, 1, '2026-12-02 09:30:00'),
	('Byte av e-postserver', 'Flytta postlådorna till den nya servern.', 'Klart', '', '2026-11-30',
		'2026-11-01 13:00:00', 'admin', 9, 3, -1, 1, 'admin', 2, 1, 0, NULL, '2026-11-30 16:45:00');

CREATE TABLE CaseEvents (CaseEventID INT IDENTITY PRIMARY KEY, CaseID INT, CaseEventText VARCHAR(4000),
	CaseEventTime FLOAT DEFAULT 0, CaseEventCreatedDate DATETIME, CaseEventCreatedUser VARCHAR(50), CaseEventType INT,
	CaseEventStatus INT DEFAULT 0, CaseEventWeb INT DEFAULT 0, CaseEventDebit INT DEFAULT 0);
INSERT INTO CaseEvents (CaseID, CaseEventText, CaseEventTime, CaseEventCreatedDate, CaseEventCreatedUser, CaseEventType) VALUES
	(1, 'Ärendet är registrerat.', 0, '2026-12-01 08:15:00', 'user', 1003),
	(1, 'Bytt matarrulle, testar.', 30, '2026-12-03 10:00:00', 'admin', 1001);

CREATE TABLE CaseContacts (CaseID INT, CaseContactName VARCHAR(50), CaseContactRole INT);
INSERT INTO CaseContacts VALUES (1, 'admin', 1);
