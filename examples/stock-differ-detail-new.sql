-- Added to examples/stock-differ-detail.sql for the cost element detail of the new-style report (N8, "showdetail"):
-- the receipt CR1 (standard cost 50) is 40 material and 10 labour, the issue CR2 (30) 24 material and 6 labour,
-- and the difference of SD1 (4) is all material (its sub-entry, kept as JSON on the difference bill's entry).
insert into t_cad_element (fid, fnumber, fname) values (201, 'MAT', 'Material');
insert into t_cad_element (fid, fnumber, fname) values (202, 'LAB', 'Labour');
insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fstandardcost, factualcost) values (211, 172, 1, 201, 40, 40);
insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fstandardcost, factualcost) values (212, 172, 2, 202, 10, 10);
insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fstandardcost, factualcost) values (213, 174, 1, 201, 24, 24);
insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fstandardcost, factualcost) values (214, 174, 2, 202, 6, 6);
update t_cal_stdcostdiffentry set fsubentryentity = '{"index":["COSTELEMENT_ID","COSTSUBELEMENT_ID","SUB_ADJUSTAMT","DDIFF_M"],"data":[[201,0,4,0]]}' where fentryid = 182;
