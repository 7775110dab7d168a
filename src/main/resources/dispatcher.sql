-- Schema of the dispatcher database: the tables and functions that Data and Frame use.

CREATE TABLE device (
    id_device serial PRIMARY KEY,
    imei text UNIQUE
);

CREATE TABLE mobile (
    id_device integer REFERENCES device,
    engine boolean
);

CREATE TABLE last_data (
    id serial PRIMARY KEY,
    code_device text,
    datedata timestamp,
    type integer,
    "number" integer,
    latitude numeric,
    longitude numeric,
    hdop numeric,
    temperature numeric,
    humidity numeric,
    weight numeric,
    battery numeric,
    serverdata timestamp
);

CREATE TABLE data (
    id serial PRIMARY KEY,
    code_device text,
    datedata timestamp,
    type integer,
    "number" integer,
    latitude numeric,
    longitude numeric,
    hdop numeric,
    temperature numeric,
    humidity numeric,
    weight numeric,
    battery numeric,
    serverdata timestamp
);

CREATE TABLE position (
    id_device integer REFERENCES device,
    datedata timestamp,
    satellites integer,
    latitude numeric,
    longitude numeric,
    speed integer,
    course integer
);

CREATE TABLE alert (
    id_device integer REFERENCES device,
    type integer,
    datedata timestamp,
    latitude numeric,
    longitude numeric,
    speed integer,
    course integer
);

-- id orders the commands, so the oldest pending one goes first.
CREATE TABLE command (
    id serial PRIMARY KEY,
    id_device integer REFERENCES device,
    command integer,
    sent boolean DEFAULT false
);

-- Stores a position of the device with that imei; false when no device has it.
CREATE FUNCTION __receive_message_concox(p_imei text, p_datedata timestamp, p_satellites integer,
        p_latitude numeric, p_longitude numeric, p_speed integer, p_course integer) RETURNS boolean AS $$
BEGIN
    INSERT INTO position(id_device, datedata, satellites, latitude, longitude, speed, course)
        SELECT id_device, p_datedata, p_satellites, p_latitude, p_longitude, p_speed, p_course
        FROM device WHERE imei = p_imei;
    RETURN FOUND;
END;
$$ LANGUAGE plpgsql;

-- Stores an alert of the device with that imei; false when no device has it.
CREATE FUNCTION __receive_alert_concox(p_imei text, p_type integer, p_datedata timestamp,
        p_latitude numeric, p_longitude numeric, p_speed integer, p_course integer) RETURNS boolean AS $$
BEGIN
    INSERT INTO alert(id_device, type, datedata, latitude, longitude, speed, course)
        SELECT id_device, p_type, p_datedata, p_latitude, p_longitude, p_speed, p_course
        FROM device WHERE imei = p_imei;
    RETURN FOUND;
END;
$$ LANGUAGE plpgsql;

-- Marks sent and returns the oldest pending command of the device; 0 when there is none.
CREATE FUNCTION __check_command_concox(p_imei text) RETURNS integer AS $$
DECLARE
    orden command%ROWTYPE;
BEGIN
    SELECT c.* INTO orden FROM command c JOIN device d ON d.id_device = c.id_device
        WHERE d.imei = p_imei AND NOT c.sent ORDER BY c.id LIMIT 1 FOR UPDATE OF c;
    IF NOT FOUND THEN
        RETURN 0;
    END IF;
    UPDATE command SET sent = true WHERE id = orden.id;
    RETURN orden.command;
END;
$$ LANGUAGE plpgsql;
