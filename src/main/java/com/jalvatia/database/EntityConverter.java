package com.jalvatia.database;

import com.jalvatia.report.AnnotationParser;

import java.lang.reflect.Field;

/**
 * Maps @Column fields to columns of the same name. The primary key is left out of the values
 * written, so the database assigns it, and is read back like any other column.
 */
public class EntityConverter extends AnnotationParser<Column> {

	@Override
	protected boolean isIgnored(Column annotation) {
		return annotation.primaryKey();
	}

	@Override
	protected String getColumnName(Column annotation, Field field) {
		return field.getName();
	}
}
