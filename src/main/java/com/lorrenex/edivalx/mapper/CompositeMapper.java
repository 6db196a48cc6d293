/*
 * MyBatis mapper that loads the component rows of one composite from the composite table, within a
 * release, and maps columns onto Element properties by alias.
 */
package com.lorrenex.edivalx.mapper;

import com.lorrenex.edivalx.model.Element;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface CompositeMapper {
    /**
     * Rows arrive in ascending pos order, and no matching rows yields an empty list.
     */
    @Select("SELECT ts_release as tsRelease, parent_id as parentId, elem_id as elemId, subelements, pos, name, req, typ, min_size as minSize, max_size as maxSize, notes FROM composite WHERE ts_release = #{tsRelease} AND parent_id = #{parentId} ORDER BY pos")
    List<Element> findByParentId(@Param("tsRelease") String tsRelease, @Param("parentId") String compositeId);
}
