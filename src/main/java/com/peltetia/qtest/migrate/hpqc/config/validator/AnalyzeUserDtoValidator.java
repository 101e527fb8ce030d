/*
 * Spring Validator for the analyze users form. It rejects fileName when the name is blank, and
 * otherwise when no HPQC location is configured or the named file does not exist under it. The
 * not-found error passes the file name as its message argument, so the message can show which file
 * was missing.
 */
package com.peltetia.qtest.migrate.hpqc.config.validator;

import com.peltetia.qtest.migrate.common.util.FileUtil;
import com.peltetia.qtest.migrate.hpqc.analyze.user.dto.AnalyzeUserDto;
import com.peltetia.qtest.migrate.hpqc.config.service.HpqcConfigService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * The users file must be named and must exist in the HPQC location.
 */
@Component
public class AnalyzeUserDtoValidator implements Validator {

    @Autowired
    private HpqcConfigService hpqcConfigService;

    @Override
    public boolean supports(Class<?> clazz) {
        return AnalyzeUserDto.class.isAssignableFrom(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        String fileName = ((AnalyzeUserDto) target).getFileName();
        if (StringUtils.isBlank(fileName)) {
            errors.rejectValue("fileName", "user.file.empty");
            // Returning here gives a blank name exactly one error, instead of a second not-found
            // error for an empty path.
            return;
        }
        String location = hpqcConfigService.getLocation();
        if (location == null || !FileUtil.exists(FileUtil.combinePaths(location, fileName))) {
            errors.rejectValue("fileName", "user.file.not.found", new Object[]{fileName}, null);
        }
    }
}
