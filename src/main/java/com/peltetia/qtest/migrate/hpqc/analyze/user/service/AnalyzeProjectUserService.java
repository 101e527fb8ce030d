/*
 * Returns the user names stored for one HPQC project by passing the project id straight to
 * HpqcUserRepository.findUserNames, with no filtering or caching added here.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.user.service;

import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcUserRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AnalyzeProjectUserService {

    @Autowired
    private HpqcUserRepository hpqcUserRepository;

    public List<String> loadResult(String hpqcProjectId) {
        return hpqcUserRepository.findUserNames(hpqcProjectId);
    }

}
