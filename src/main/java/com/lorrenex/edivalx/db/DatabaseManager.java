/*
 * Eagerly built singleton that wires a MyBatis SqlSessionFactory to an embedded H2 file database
 * in the per-user app data directory. Each caller of openSession owns the returned session and
 * must close it. Sessions use JDBC transactions, so writes need a commit.
 */
package com.lorrenex.edivalx.db;

import com.lorrenex.edivalx.config.UserDirectory;
import com.lorrenex.edivalx.mapper.CompositeMapper;
import com.lorrenex.edivalx.mapper.DefinitionMapper;
import com.lorrenex.edivalx.mapper.ElementMapper;
import com.lorrenex.edivalx.mapper.SegmentMapper;
import com.lorrenex.edivalx.mapper.SyntaxRuleMapper;
import com.lorrenex.edivalx.mapper.TransactionMapper;

import java.nio.file.Path;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

@Slf4j
public class DatabaseManager {
    /**
     * Lombok on a static field generates a static getInstance method.
     */
    @Getter
    private static final DatabaseManager instance = new DatabaseManager();
    private final SqlSessionFactory sqlSessionFactory;

    private DatabaseManager() {
        final Path path = UserDirectory.getAppDataDirectory("edivalx");
        // DB_CLOSE_DELAY=-1 keeps the database open for the JVM's lifetime even after the last
        // connection closes. The file name matches the edistddb.mv.db that DatabaseCopy seeds.
        final String connectionString = String.format("jdbc:h2:file:%s/edistddb;DB_CLOSE_DELAY=-1", path);
        // The pool reuses physical H2 connections across sessions instead of reopening the file
        // each time.
        final PooledDataSource dataSource = new PooledDataSource("org.h2.Driver", connectionString,"sa", "");
        final Environment environment = new Environment("development", new JdbcTransactionFactory(),dataSource);
        final Configuration configuration = new Configuration(environment);
        // Each mapper is registered so its statements exist in the configuration the factory is
        // built from.
        configuration.addMapper(TransactionMapper.class);
        configuration.addMapper(SegmentMapper.class);
        configuration.addMapper(ElementMapper.class);
        configuration.addMapper(CompositeMapper.class);
        configuration.addMapper(DefinitionMapper.class);
        configuration.addMapper(SyntaxRuleMapper.class);
        sqlSessionFactory = new SqlSessionFactoryBuilder().build(configuration);
    }

    public SqlSession openSession() {
        return sqlSessionFactory.openSession();
    }

}
