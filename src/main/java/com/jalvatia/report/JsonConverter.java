package com.jalvatia.report;

import java.lang.reflect.Field;

/**
 * Maps @ReportColumn fields to JSON keys: the annotation's name, or the field's name when it is empty.
 */
public class JsonConverter extends AnnotationParser<ReportColumn> {

	@Override
	protected boolean isIgnored(ReportColumn annotation) {
		return false;
	}

	@Override
	protected String getColumnName(ReportColumn annotation, Field field) {
		return annotation.name().length() == 0 ? field.getName() : annotation.name();
	}
}
