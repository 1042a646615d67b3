-- 本模块读写的表
create table if not exists t_tdm_balance (
    fid bigint primary key,
    fsourcesys varchar(50),
    faccountbookstype varchar(50)
);

create table if not exists t_tdm_balance_a (
    fid bigint primary key,
    fsourcesys varchar(50),
    faccountbookstype varchar(50)
);

create table if not exists t_tdm_recordingvoucher (
    fid bigint primary key,
    fnowriteoff numeric(23, 10) default 0,
    fwriteoff numeric(23, 10) default 0,
    fcreditlocalcurrency numeric(23, 10) default 0,
    fdebitlocalcurrency numeric(23, 10) default 0
);

create table if not exists t_tdm_tds_taxsource (
    fid bigint primary key,
    fnumber varchar(50),
    flandprice numeric(23, 2)
);

create table if not exists t_tdm_fcs_taxsource (
    fid bigint primary key,
    fnumber varchar(50),
    ftdsid bigint,
    fbuildingarea numeric(23, 2),
    flandprice numeric(23, 2)
);
