CREATE TABLE IF NOT EXISTS payorder (
	id BIGINT PRIMARY KEY,
	createtime TIMESTAMP,
	version INT,
	payproduct INT,
	status INT,
	type INT,
	workid BIGINT,
	money INT,
	payaccount VARCHAR(128),
	operateid BIGINT,
	updatetime TIMESTAMP,
	outtradeno VARCHAR(64)
);
