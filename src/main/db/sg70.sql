-- Suggestion database sg70 (Base.sSGDb): the app's station and train ids, codes/numbers and names.
-- Also the one source of these for the stand-in server (stubs/server), which reads the INSERT lines below.
-- Prefix: space-separated 1- and 2-character prefixes of every searchable word (stations: code, name and
-- alias words; trains: 1- and 2-digit prefixes of the number and the first letter of each name word).
-- Stations: Text1 code, Text2 name, Text3 state, SGText zone; NumTrains: trains halting there.
-- Trains: Text1 number, Text2 name, Text3 end stations, SGText train type.
CREATE VIRTUAL TABLE SGStations USING fts4(_id, Text1, Text2, Text3, SGText, Alias, Prefix, NumTrains);
CREATE VIRTUAL TABLE SGTrains USING fts4(_id, Text1, Text2, Text3, SGText, Prefix);
INSERT INTO SGStations VALUES (101, 'NDLS', 'New Delhi', 'Delhi', 'Northern Railway', 'Delhi', 'n nd ne d de', '20');
INSERT INTO SGStations VALUES (102, 'NZM', 'Hazrat Nizamuddin', 'Delhi', 'Northern Railway', 'Nizamuddin Delhi', 'n nz h ha ni d de', '1');
INSERT INTO SGStations VALUES (103, 'FDB', 'Faridabad', 'Haryana', 'Northern Railway', '', 'f fd fa', '0');
INSERT INTO SGStations VALUES (104, 'PWL', 'Palwal', 'Haryana', 'Northern Railway', '', 'p pw pa', '0');
INSERT INTO SGStations VALUES (105, 'MTJ', 'Mathura Junction', 'Uttar Pradesh', 'North Central Railway', 'Mathura', 'm mt ma j ju', '4');
INSERT INTO SGStations VALUES (106, 'AGC', 'Agra Cantt', 'Uttar Pradesh', 'North Central Railway', 'Agra', 'a ag c ca', '13');
INSERT INTO SGStations VALUES (107, 'GWL', 'Gwalior Junction', 'Madhya Pradesh', 'North Central Railway', '', 'g gw j ju', '4');
INSERT INTO SGStations VALUES (108, 'JHS', 'Jhansi Junction', 'Uttar Pradesh', 'North Central Railway', 'Virangana Lakshmibai VGLJ', 'j jh ju v vi l la vg', '4');
INSERT INTO SGStations VALUES (109, 'BINA', 'Bina Junction', 'Madhya Pradesh', 'West Central Railway', '', 'b bi j ju', '0');
INSERT INTO SGStations VALUES (110, 'BPL', 'Bhopal Junction', 'Madhya Pradesh', 'West Central Railway', '', 'b bp bh j ju', '4');
INSERT INTO SGStations VALUES (111, 'ET', 'Itarsi Junction', 'Madhya Pradesh', 'West Central Railway', '', 'e et i it j ju', '2');
INSERT INTO SGStations VALUES (113, 'KOTA', 'Kota Junction', 'Rajasthan', 'West Central Railway', '', 'k ko j ju', '3');
INSERT INTO SGStations VALUES (114, 'RTM', 'Ratlam Junction', 'Madhya Pradesh', 'Western Railway', '', 'r rt ra j ju', '3');
INSERT INTO SGStations VALUES (115, 'BRC', 'Vadodara Junction', 'Gujarat', 'Western Railway', 'Baroda', 'b br v va j ju ba', '5');
INSERT INTO SGStations VALUES (116, 'ST', 'Surat', 'Gujarat', 'Western Railway', '', 's st su', '4');
INSERT INTO SGStations VALUES (117, 'BCT', 'Mumbai Central', 'Maharashtra', 'Western Railway', 'Bombay', 'b bc m mu c ce bo', '4');
INSERT INTO SGStations VALUES (118, 'CSMT', 'Mumbai CSMT', 'Maharashtra', 'Central Railway', 'Chhatrapati Shivaji Maharaj Terminus Bombay VT CST', 'c cs m mu ch s sh ma t te b bo v vt', '4');
INSERT INTO SGStations VALUES (119, 'KYN', 'Kalyan Junction', 'Maharashtra', 'Central Railway', '', 'k ky ka j ju', '5');
INSERT INTO SGStations VALUES (120, 'LNL', 'Lonavala', 'Maharashtra', 'Central Railway', '', 'l ln lo', '2');
INSERT INTO SGStations VALUES (121, 'PUNE', 'Pune Junction', 'Maharashtra', 'Central Railway', 'Poona', 'p pu j ju po', '3');
INSERT INTO SGStations VALUES (122, 'ADI', 'Ahmedabad Junction', 'Gujarat', 'Western Railway', 'Amdavad Kalupur', 'a ad ah j ju am k ka', '3');
INSERT INTO SGStations VALUES (123, 'JP', 'Jaipur Junction', 'Rajasthan', 'North Western Railway', '', 'j jp ja ju', '1');
INSERT INTO SGStations VALUES (124, 'AII', 'Ajmer Junction', 'Rajasthan', 'North Western Railway', '', 'a ai aj j ju', '1');
INSERT INTO SGStations VALUES (125, 'CNB', 'Kanpur Central', 'Uttar Pradesh', 'North Central Railway', 'Cawnpore', 'c cn k ka ce ca', '4');
INSERT INTO SGStations VALUES (126, 'PRYJ', 'Prayagraj Junction', 'Uttar Pradesh', 'North Central Railway', 'Allahabad ALD', 'p pr j ju a al', '4');
INSERT INTO SGStations VALUES (127, 'DDU', 'Pt Deen Dayal Upadhyaya Junction', 'Uttar Pradesh', 'East Central Railway', 'Mughal Sarai MGS', 'd dd p pt de da u up j ju m mu s sa mg', '3');
INSERT INTO SGStations VALUES (128, 'BSB', 'Varanasi Junction', 'Uttar Pradesh', 'Northern Railway', 'Banaras Benares Kashi', 'b bs v va j ju ba be k ka', '1');
INSERT INTO SGStations VALUES (129, 'HWH', 'Howrah Junction', 'West Bengal', 'Eastern Railway', 'Kolkata Calcutta', 'h hw ho j ju k ko c ca', '3');
INSERT INTO SGStations VALUES (130, 'ETW', 'Etawah Junction', 'Uttar Pradesh', 'North Central Railway', '', 'e et j ju', '0');
INSERT INTO SGTrains VALUES (501, '12951', 'Mumbai Rajdhani Express', 'Mumbai Central to New Delhi', 'Rajdhani', '1 12 m r e');
INSERT INTO SGTrains VALUES (502, '12952', 'New Delhi Mumbai Rajdhani', 'New Delhi to Mumbai Central', 'Rajdhani', '1 12 n d m r');
INSERT INTO SGTrains VALUES (503, '12002', 'Bhopal Shatabdi', 'New Delhi to Bhopal Junction', 'Shatabdi', '1 12 b s');
INSERT INTO SGTrains VALUES (504, '12001', 'Bhopal New Delhi Shatabdi', 'Bhopal Junction to New Delhi', 'Shatabdi', '1 12 b n d s');
INSERT INTO SGTrains VALUES (505, '12301', 'Howrah Rajdhani Express', 'Howrah Junction to New Delhi', 'Rajdhani', '1 12 h r e');
INSERT INTO SGTrains VALUES (506, '12302', 'New Delhi Howrah Rajdhani', 'New Delhi to Howrah Junction', 'Rajdhani', '1 12 n d h r');
INSERT INTO SGTrains VALUES (507, '12137', 'Punjab Mail', 'Mumbai CSMT to New Delhi', 'Mail', '1 12 p m');
INSERT INTO SGTrains VALUES (508, '12138', 'Punjab Mail', 'New Delhi to Mumbai CSMT', 'Mail', '1 12 p m');
INSERT INTO SGTrains VALUES (509, '12009', 'Mumbai Ahmedabad Shatabdi', 'Mumbai Central to Ahmedabad Junction', 'Shatabdi', '1 12 m a s');
INSERT INTO SGTrains VALUES (510, '12010', 'Ahmedabad Mumbai Shatabdi', 'Ahmedabad Junction to Mumbai Central', 'Shatabdi', '1 12 a m s');
INSERT INTO SGTrains VALUES (511, '12123', 'Deccan Queen', 'Mumbai CSMT to Pune Junction', 'SuperFast', '1 12 d q');
INSERT INTO SGTrains VALUES (512, '12124', 'Deccan Queen', 'Pune Junction to Mumbai CSMT', 'SuperFast', '1 12 d q');
INSERT INTO SGTrains VALUES (513, '12916', 'Ashram Express', 'New Delhi to Ahmedabad Junction', 'SuperFast', '1 12 a e');
INSERT INTO SGTrains VALUES (514, '12263', 'Pune Nizamuddin Duronto', 'Pune Junction to Hazrat Nizamuddin', 'Duronto', '1 12 p n d');
INSERT INTO SGTrains VALUES (515, '12381', 'Poorva Express', 'Howrah Junction to New Delhi', 'SuperFast', '1 12 p e');
INSERT INTO SGTrains VALUES (516, '12560', 'Shiv Ganga Express', 'New Delhi to Varanasi Junction', 'SuperFast', '1 12 s g e');
INSERT INTO SGTrains VALUES (517, '14211', 'Agra Intercity Express', 'New Delhi to Agra Cantt', 'Mail/Express', '1 14 a i e');
INSERT INTO SGTrains VALUES (518, '12182', 'Braj SuperFast Express', 'New Delhi to Agra Cantt', 'SuperFast', '1 12 b s e');
INSERT INTO SGTrains VALUES (519, '12062', 'Agra Jan Shatabdi', 'New Delhi to Agra Cantt', 'Jan Shatabdi', '1 12 a j s');
INSERT INTO SGTrains VALUES (520, '64911', 'Agra MEMU', 'New Delhi to Agra Cantt', 'MEMU', '6 64 a m');
INSERT INTO SGTrains VALUES (521, '14315', 'Yamuna Express', 'New Delhi to Agra Cantt', 'Mail/Express', '1 14 y e');
INSERT INTO SGTrains VALUES (522, '54431', 'Mathura Agra Passenger', 'New Delhi to Agra Cantt', 'Passenger', '5 54 m a p');
INSERT INTO SGTrains VALUES (523, '12418', 'Chambal SuperFast', 'New Delhi to Agra Cantt', 'SuperFast', '1 12 c s');
INSERT INTO SGTrains VALUES (524, '14723', 'Kalindi Express', 'New Delhi to Agra Cantt', 'Mail/Express', '1 14 k e');
INSERT INTO SGTrains VALUES (525, '12190', 'Agra Evening Express', 'New Delhi to Agra Cantt', 'SuperFast', '1 12 a e');
