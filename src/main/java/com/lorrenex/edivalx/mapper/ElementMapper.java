/*
 * MyBatis mapper that reads and writes element table rows belonging to a parent, called segmId
 * here, within a release. It uses the same Element bean and aliases as the composite query.
 */
package com.lorrenex.edivalx.mapper;

import com.lorrenex.edivalx.model.Element;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface ElementMapper {
    /**
     * Ordering by pos returns elements in ascending position within the parent.
     */
    @Select("SELECT ts_release as tsRelease, parent_id as parentId, elem_id as elemId, subelements, pos, name, req, typ, min_size as minSize, max_size as maxSize, notes FROM element WHERE ts_release = #{tsRelease} AND parent_id = #{parentId} ORDER BY pos")
    List<Element> findByParentId(@Param("tsRelease") String tsRelease, @Param("parentId") String segmId);

    /**
     * Each column is bound from the Element property with the matching camelCase name.
     */
    @Insert("INSERT INTO element (ts_release, parent_id, elem_id, subelements, pos, name, req, typ, min_size, max_size, notes) VALUES (#{tsRelease}, #{parentId}, #{elemId}, #{subelements}, #{pos}, #{name}, #{req}, #{typ}, #{minSize}, #{maxSize}, #{notes})")
    void insert(Element element);
}
