/*
 * MyBatis mapper over the definition table, with every query scoped to one release. It returns the
 * code rows for a single element, the ids of all elements that have any rows, or the rows for many
 * elements in one query.
 */
package com.lorrenex.edivalx.mapper;

import com.lorrenex.edivalx.model.Definition;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface DefinitionMapper {
    @Select("SELECT ts_release as tsRelease, uid, elem_id as elemId, code, descr FROM definition WHERE ts_release = #{tsRelease} AND elem_id = #{elemId} ORDER BY uid")
    List<Definition> findByElemId(@Param("tsRelease") String tsRelease, @Param("elemId") String elemId);

    /**
     * DISTINCT collapses the many code rows per element into one id each.
     */
    @Select("SELECT DISTINCT elem_id as elemId FROM definition WHERE ts_release = #{tsRelease}")
    List<String> findElemIdsWithDefinitions(@Param("tsRelease") String tsRelease);

    /**
     * The foreach turns elemIds into one bind parameter per id, so [A, B] renders IN (?, ?), and
     * the rows for all ids come back in one list ordered by uid.
     */
    @Select("<script>SELECT ts_release as tsRelease, uid, elem_id as elemId, code, descr FROM definition " +
            "WHERE ts_release = #{tsRelease} AND elem_id IN " +
            "<foreach item='id' collection='elemIds' open='(' separator=',' close=')'>#{id}</foreach> " +
            "ORDER BY uid</script>")
    List<Definition> findByElemIds(@Param("tsRelease") String tsRelease, @Param("elemIds") List<String> elemIds);
}
