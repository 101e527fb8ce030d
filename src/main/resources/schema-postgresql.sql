create table if not exists qtest_key_value (id varchar(255), type varchar(255), project varchar(255), value text);
create table if not exists qtest_task_log (id varchar(255) primary key, name varchar(4000), date bigint, lock boolean, handle bigint);
