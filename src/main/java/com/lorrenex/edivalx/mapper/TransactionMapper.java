/*
 * MyBatis mapper over the transaction table that looks up one transaction set by number, lists all
 * sets of a release, or inserts one.
 */
package com.lorrenex.edivalx.mapper;

import com.lorrenex.edivalx.model.Transaction;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface TransactionMapper {
    /**
     * Single-row result: no match returns null, and MyBatis throws if more than one row matches.
     */
    @Select("SELECT ts_release as tsRelease, ts_num as tsNum, descr FROM transaction WHERE ts_release = #{tsRelease} AND ts_num = #{tsNum}")
    Transaction findByTsNum(@Param("tsRelease") String tsRelease, @Param("tsNum") String tsNum);

    /**
     * ts_num is sorted as text, so the order is lexical.
     */
    @Select("SELECT ts_release as tsRelease, ts_num as tsNum, descr FROM transaction WHERE ts_release = #{tsRelease} ORDER BY ts_num")
    List<Transaction> findByRelease(@Param("tsRelease") String tsRelease);

    @Insert("INSERT INTO transaction (ts_release, ts_num, descr) VALUES (#{tsRelease}, #{tsNum}, #{descr})")
    void insert(Transaction transaction);
}
