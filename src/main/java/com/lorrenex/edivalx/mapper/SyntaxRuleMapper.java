/*
 * MyBatis mapper that returns the syntax rows for one segment or element id in a release, each
 * with six position columns and five rule flag columns.
 */
package com.lorrenex.edivalx.mapper;

import com.lorrenex.edivalx.model.SyntaxRule;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface SyntaxRuleMapper {
    /**
     * There is no ORDER BY, so row order is whatever the database returns.
     */
    @Select("SELECT ts_release as tsRelease, segm_elem_id as segmElemId, pos1, pos2, pos3, pos4, pos5, pos6, either, require_all as requireAll, require_one as requireOne, only_one as onlyOne, at_least_one as atLeastOne FROM syntax_rule WHERE ts_release = #{tsRelease} AND segm_elem_id = #{segmElemId}")
    List<SyntaxRule> findBySegmElemId(@Param("tsRelease") String tsRelease, @Param("segmElemId") String segmElemId);
}
