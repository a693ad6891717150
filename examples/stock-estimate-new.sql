-- Added to stock-estimate.sql for the new-style estimate reports (N9-N12): as the host stores them, a cost record not
-- (or not fully) written off has write-off period 0 and write-off end period 0; a fully written-off one has its
-- write-off end period set (IN1 in January 2024, IN3 in February 2024).
update t_cal_calcostrecord set fwriteoffperiodid = 0, fwriteoffendperiodid = 0 where fid = 183;
update t_cal_calcostrecord set fwriteoffendperiodid = fwriteoffperiodid where fid in (181, 185);
