/*
 * MyBatis mapper for the segment table. It reads all segment rows of one transaction set in a
 * release and inserts new rows, mapping loop columns such as max_loop, loop_id and loop_start onto
 * Segment properties.
 */
package com.lorrenex.edivalx.mapper;

import com.lorrenex.edivalx.model.Segment;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface SegmentMapper {
    /**
     * Ascending pos keeps the segments in position order within the transaction.
     */
    @Select("SELECT ts_release as tsRelease, ts_num as tsNum, segm_id as segmId, pos, name, req, max_loop as maxLoop, loop_id as loopId, level, loop_rpt as loopRpt, loop_start as loopStart, notes FROM segment WHERE ts_release = #{tsRelease} AND ts_num = #{tsNum} ORDER BY pos")
    List<Segment> findByTsNum(@Param("tsRelease") String tsRelease, @Param("tsNum") String tsNum);

    /**
     * Each column is bound from the Segment property with the matching camelCase name.
     */
    @Insert("INSERT INTO segment (ts_release, ts_num, segm_id, pos, name, req, max_loop, loop_id, level, loop_rpt, loop_start, notes) VALUES (#{tsRelease}, #{tsNum}, #{segmId}, #{pos}, #{name}, #{req}, #{maxLoop}, #{loopId}, #{level}, #{loopRpt}, #{loopStart}, #{notes})")
    void insert(Segment segment);
}
