-- Tables and rows of the example application, in MariaDB's database test.
-- XMLSource upper-cases table and field names, so the tables are upper case.
DROP TABLE IF EXISTS ORDERS;
DROP TABLE IF EXISTS CUSTOMERS;
CREATE TABLE CUSTOMERS (
  ID INT PRIMARY KEY,
  NAME VARCHAR(100) NOT NULL,
  CITY VARCHAR(100)
) ENGINE=InnoDB;
CREATE TABLE ORDERS (
  ID INT PRIMARY KEY,
  CUSTOMER_ID INT NOT NULL,
  ITEM VARCHAR(100) NOT NULL,
  QUANTITY INT
) ENGINE=InnoDB;
INSERT INTO CUSTOMERS VALUES (1, 'Anna Berg', 'Paris'), (2, 'Carl Dahl', 'Paris'), (3, 'Eva Frost', 'Oslo');
INSERT INTO ORDERS VALUES (10, 1, 'Lamp', 2), (11, 1, 'Desk', 1), (12, 2, 'Chair', 4), (13, 3, 'Shelf', 1);
-- The user who logs in to the example: the authenticator connects as this database user.
CREATE USER IF NOT EXISTS 'demo'@'localhost' IDENTIFIED BY 'demo';
CREATE USER IF NOT EXISTS 'demo'@'127.0.0.1' IDENTIFIED BY 'demo';
GRANT SELECT, INSERT, UPDATE, DELETE ON test.* TO 'demo'@'localhost';
GRANT SELECT, INSERT, UPDATE, DELETE ON test.* TO 'demo'@'127.0.0.1';
