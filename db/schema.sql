-- 키 관리자와 관리자 콘솔이 함께 쓰는 MEGA 데이터베이스의 테이블
-- mariadb -uroot mega < db/schema.sql

CREATE TABLE conf (
	name VARCHAR(100) NOT NULL PRIMARY KEY,
	value TEXT
);

-- 이벤트 코드별 구분과 이름 (로그 목록이 gb, type, el_name_ko, el_name_en, regdate 로 정렬)
CREATE TABLE event_list (
	el_code VARCHAR(10) NOT NULL PRIMARY KEY,
	gb VARCHAR(20) NOT NULL,
	el_name_ko VARCHAR(200) NOT NULL,
	el_name_en VARCHAR(200) NOT NULL
);

CREATE TABLE log (
	log_seq BIGINT AUTO_INCREMENT PRIMARY KEY,
	type VARCHAR(10) NOT NULL,
	`desc` TEXT,
	regdate DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
	KEY log_regdate (regdate)
);

CREATE TABLE user (
	user_seq INT AUTO_INCREMENT PRIMARY KEY,
	user_id VARCHAR(20) NOT NULL UNIQUE,
	name VARCHAR(20),
	pwd VARCHAR(128) NOT NULL,
	salt VARCHAR(64) NOT NULL,
	admin_level INT NOT NULL,
	totp_secret_key VARCHAR(100) NOT NULL DEFAULT '',
	ancestor TEXT,
	pwd_inital_yn CHAR(1) NOT NULL DEFAULT 'N',
	reg_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE user_login_info (
	user_seq INT NOT NULL PRIMARY KEY,
	login_fail_cnt INT NOT NULL DEFAULT 0,
	login_fail_last_date DATETIME,
	last_login_date DATETIME
);

-- 관리자별 접속 허용 IP (쉼표로 구분)
CREATE TABLE user_web_ip (
	user_seq INT NOT NULL PRIMARY KEY,
	ip VARCHAR(255) NOT NULL DEFAULT ''
);

CREATE TABLE device (
	device_seq INT AUTO_INCREMENT PRIMARY KEY,
	device_name VARCHAR(20) NOT NULL UNIQUE,
	mac_address VARCHAR(17) NOT NULL UNIQUE,
	ip VARCHAR(15) NOT NULL DEFAULT '',
	description VARCHAR(100),
	conn_cnt INT NOT NULL DEFAULT 0,
	reg_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE device_user (
	device_seq INT NOT NULL,
	user_seq INT NOT NULL,
	PRIMARY KEY (device_seq, user_seq)
);

-- MEGA 서버가 기록하는 장비의 프로세스와 현재 접속
CREATE TABLE device_process (
	process_seq INT AUTO_INCREMENT PRIMARY KEY,
	device_seq INT NOT NULL,
	process_name VARCHAR(255) NOT NULL,
	process_path VARCHAR(1024)
);

CREATE TABLE current_connection (
	connection_seq INT AUTO_INCREMENT PRIMARY KEY,
	device_seq INT NOT NULL,
	user_seq INT NOT NULL,
	session_id VARCHAR(100) NOT NULL,
	login_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE upgrade_file (
	type VARCHAR(20) NOT NULL,
	version VARCHAR(50) NOT NULL,
	product_nm VARCHAR(100),
	package_name VARCHAR(255),
	real_file_path VARCHAR(1024),
	is_now CHAR(1) NOT NULL DEFAULT 'N',
	create_dt DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
	hash VARCHAR(128),
	process_hash VARCHAR(128),
	PRIMARY KEY (type, version)
);

CREATE TABLE storage (
	storage_total BIGINT NOT NULL,
	storage_usage BIGINT NOT NULL,
	storage_maximum_rate INT,
	storage_restart_rate INT,
	storage_interval INT,
	storage_status INT,
	regdate DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

INSERT INTO conf (name, value) VALUES
	('license_type', '0'),
	('super_admin_web_ip', '127.0.0.1'),
	('login_max_fail_cnt', '5'),
	('login_fail_wait_sec', '300'),
	('session_time_s', '1800'),
	('log_max_byte', '1073741824'),
	('log_minor_usage', '70'),
	('log_major_usage', '80'),
	('log_critical_usage', '90'),
	('test_mode', '0');

INSERT INTO event_list (el_code, gb, el_name_ko, el_name_en) VALUES
	('101', 'ADMIN', '관리자 콘솔 로그인', 'Admin Console Login'),
	('102', 'ADMIN', '관리자 콘솔 로그아웃', 'Admin Console Logout'),
	('103', 'ADMIN', '관리자 콘솔 세션 종료', 'Admin Console Session Termination'),
	('104', 'ADMIN', '관리자 콘솔 세션 강제 종료', 'Admin Console Session Force Termination'),
	('105', 'ADMIN', '관리자 콘솔 로그인 시도', 'Admin Console Login Attempt'),
	('106', 'ADMIN', '계정 잠금 (연속 로그인 실패)', 'Account Lock (Consecutive Failed Login Attempts)'),
	('107', 'ADMIN', '계정 잠금 해제', 'Account Unlock'),
	('108', 'ADMIN', '관리자 생성', 'Admin Creation'),
	('109', 'ADMIN', '관리자 수정', 'Admin Update'),
	('110', 'ADMIN', '관리자 2차 인증 초기화', 'Admin 2FA Reset'),
	('111', 'ADMIN', '관리자 삭제', 'Admin Deletion'),
	('115', 'ADMIN', '관리자 비밀번호 변경', 'Admin Password Change'),
	('117', 'ADMIN', '관리자 2차 인증 설정', 'Admin 2FA Setup'),
	('133', 'ADMIN', '관리자 콘솔 접속 실패 (허용되지 않은 IP)', 'Admin Console Attempt Failed (Invalid Source IP Address)'),
	('134', 'ADMIN', '계정 잠금 해제 (시간 경과)', 'Account Unlock (Timeout)'),
	('142', 'ADMIN', '등록되지 않은 IP 의 접속 시도 (관리자 웹)', 'Attempted Access from an Unregistered IP Address (Administrator Web UI)'),
	('143', 'ADMIN', '중복 로그인 취소 (관리자 웹)', 'Cancel Duplicate Login (Administrator Web UI)'),
	('144', 'ADMIN', '인증 정보 재사용 (관리자 웹)', 'Reuse of Authentication Information (Administrator Web UI)'),
	('112', 'DEVICE', '장비 등록', 'Device Registration'),
	('113', 'DEVICE', '장비 정보 수정', 'Device Information Update'),
	('114', 'DEVICE', '장비 삭제', 'Device Deletion'),
	('118', 'DEVICE', '장비 관리자 추가', 'Device Admin Addition'),
	('119', 'DEVICE', '장비 관리자 삭제', 'Device Admin Deletion'),
	('120', 'UPGRADE', '클라이언트 패키지 업로드', 'Client Package Uploaded'),
	('121', 'UPGRADE', '클라이언트 패키지 다운로드', 'Client Package Downloaded'),
	('122', 'UPGRADE', '클라이언트 패키지 변경', 'Client Package Changed'),
	('123', 'UPGRADE', '클라이언트 패키지 삭제', 'Client Package Removed'),
	('140', 'UPGRADE', '클라이언트 패키지 해시값 등록', 'Client Package Hash value Registration'),
	('141', 'UPGRADE', '클라이언트 패키지 해시값 삭제', 'Client Package Hash value Removed'),
	('130', 'LICENSE', '라이선스 키 변경', 'License Key Changed'),
	('131', 'LICENSE', '라이선스 키 동기화', 'License Key Synced'),
	('132', 'LICENSE', '라이선스 키 만료', 'License Key Expired'),
	('152', 'SYSTEM', '서버 프로세스 시작', 'Server Process Startup'),
	('169', 'SYSTEM', '서버 프로세스 종료', 'Server Process Shutdown'),
	('153', 'SYSTEM', '이메일 알림 (성공)', 'Email Notification (Succeeded)'),
	('306', 'SYSTEM', '이메일 알림 (실패)', 'Email Notification (Failed)');
