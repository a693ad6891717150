-- Added to sales-estimate.sql for the new-style sales estimate reports (N10, N12): as the host stores them, a cost
-- record not (or not fully) written off has write-off period 0 and write-off end period 0; a fully written-off one has
-- its write-off end period set (CR1 in January 2024, CR3 in February 2024).
update t_cal_calcostrecord set fwriteoffperiodid = 0, fwriteoffendperiodid = 0 where fid = 173;
update t_cal_calcostrecord set fwriteoffendperiodid = fwriteoffperiodid where fid in (171, 175);
