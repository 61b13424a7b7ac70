-- Schema of the bundled database data.sqlite.hack.jet (the build runs sqlite3 on this file).
-- Rows come from synchronizeDatabase: every table with a modified_date column, except the
-- itinerary tables DatabaseFetcher keeps out, is requested from gzipDatabaseTable and written
-- by updateDatabaseTable. Dates are text "yyyy-MM-dd HH:mm:ss", so they sort as text.

-- Reference data, synchronised from the service

CREATE TABLE tblAirport (
	id INTEGER PRIMARY KEY,
	code TEXT,
	icao_code TEXT,
	iata_code TEXT,
	faa_code TEXT,
	large_medium_small TEXT,
	name TEXT,
	city TEXT,
	state_code TEXT,
	country_code TEXT,
	latitude TEXT,
	longitude TEXT,
	weather_station_code TEXT,
	weather_zone TEXT,
	website TEXT,
	is_active TEXT DEFAULT '1',
	is_flightstats TEXT DEFAULT '0',
	modified_date TEXT
);

CREATE TABLE tblairline (
	id INTEGER PRIMARY KEY,
	code TEXT,
	name TEXT,
	iata_code TEXT,
	icao_code TEXT,
	faa_code TEXT,
	is_active TEXT DEFAULT '1',
	is_flightstats TEXT DEFAULT '0',
	modified_date TEXT
);

CREATE TABLE tblairline_detail (
	id INTEGER PRIMARY KEY,
	airline_code TEXT,
	website TEXT,
	phone_reservation TEXT,
	phone_flight_info TEXT,
	phone_baggage_info TEXT,
	phone_customer_service TEXT,
	bumped_from_flight TEXT,
	cancelled_flight TEXT,
	carryon_bag_rules TEXT,
	checked_bag_rules TEXT,
	delayed_in_airport TEXT,
	delayed_on_plane TEXT,
	overbooked_compensation TEXT,
	unaccompanied_minors TEXT,
	contract_of_carriage TEXT,
	bumped_url TEXT,
	cancelled_url TEXT,
	carryon_url TEXT,
	checked_bag_url TEXT,
	delayed_url TEXT,
	delayed_on_plane_url TEXT,
	overbooked_compensation_url TEXT,
	unaccompanied_minors_url TEXT,
	contract_of_carriage_url TEXT,
	modified_date TEXT
);

CREATE TABLE tblairline_rating (
	id INTEGER PRIMARY KEY,
	airline_code TEXT,
	rating INTEGER,
	is_active TEXT DEFAULT '1',
	modified_date TEXT
);

CREATE TABLE tblTerminal (
	id INTEGER PRIMARY KEY,
	airport_id INTEGER,
	name TEXT,
	modified_date TEXT
);

CREATE TABLE tblairport_map (
	id INTEGER PRIMARY KEY,
	airport_id INTEGER,
	terminal_id INTEGER,
	airport_map TEXT,
	modified_date TEXT
);

CREATE TABLE tblTenant (
	id INTEGER PRIMARY KEY,
	airport_id INTEGER,
	terminal_id INTEGER,
	name TEXT,
	description TEXT,
	location TEXT,
	tenant_type TEXT,
	is_secure TEXT DEFAULT '0',
	modified_date TEXT
);

-- The user's itineraries and their legs, written by the update*ForItinerary calls and
-- updateItineraryList (left out of synchronisation by DatabaseFetcher.bannedTables)

CREATE TABLE tblitinerary_name (
	id INTEGER PRIMARY KEY,
	itinerary_name TEXT,
	user_id INTEGER,
	is_tripit TEXT DEFAULT '0',
	start_date TEXT,
	end_date TEXT,
	webId INTEGER,
	created_date TEXT,
	modified_date TEXT
);

CREATE TABLE tblflight_info (
	id INTEGER PRIMARY KEY,
	airline_code TEXT,
	airline_name TEXT,
	arrival_date TEXT,
	departure_date TEXT,
	status TEXT,
	status_code TEXT,
	is_tripit TEXT DEFAULT '0',
	created_date TEXT,
	modified_date TEXT,
	user_id INTEGER,
	itinerary_id INTEGER,
	duration TEXT,
	departure_airport_name TEXT,
	departure_airport_code TEXT,
	departure_estimated_status TEXT,
	dep_gate TEXT,
	dep_terminal TEXT,
	arrival_airport_name TEXT,
	arrival_airport_code TEXT,
	arrival_estimated_status TEXT,
	arr_gate TEXT,
	arr_terminal TEXT,
	webId INTEGER,
	validation_status TEXT,
	flight_no TEXT
);

-- One row per field of a flight that changed between two synchronisations (no modified_date:
-- local only)
CREATE TABLE tblflight_change (
	user_id INTEGER,
	itinerary_id INTEGER,
	flight_id INTEGER,
	field_name TEXT,
	UNIQUE (itinerary_id, flight_id, field_name)
);

CREATE TABLE tbllodging (
	id INTEGER PRIMARY KEY,
	name TEXT,
	confirmation_no TEXT,
	room_no TEXT,
	checkin_date TEXT,
	checkout_date TEXT,
	is_tripit TEXT DEFAULT '0',
	created_date TEXT,
	modified_date TEXT,
	user_id INTEGER,
	itinerary_id INTEGER,
	webId INTEGER
);

CREATE TABLE tblcar_rental (
	id INTEGER PRIMARY KEY,
	name TEXT,
	confirmation_no TEXT,
	pickup_date TEXT,
	return_date TEXT,
	is_tripit TEXT DEFAULT '0',
	created_date TEXT,
	modified_date TEXT,
	user_id INTEGER,
	itinerary_id INTEGER,
	webId INTEGER
);

CREATE TABLE tblcruise (
	id INTEGER PRIMARY KEY,
	name TEXT,
	line TEXT,
	port TEXT,
	confirmation TEXT,
	departure_date TEXT,
	arrival_date TEXT,
	user_id INTEGER,
	itinerary_id INTEGER,
	created_date TEXT,
	modified_date TEXT,
	webId INTEGER
);
