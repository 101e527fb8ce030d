/*
 * Serves the web entry points: the root path renders a view, and two endpoints return the build
 * version and the analysis results loaded by AnalyzeProjectService. None of these mappings names
 * an HTTP method, so Spring matches them for any method.
 */
package com.peltetia.qtest.migrate.common.home;

import com.peltetia.qtest.migrate.common.util.FileUtil;
import com.peltetia.qtest.migrate.hpqc.analyze.project.model.ImportConfig;
import com.peltetia.qtest.migrate.hpqc.analyze.project.service.AnalyzeProjectService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class HomeController {

    @Autowired
    private  AnalyzeProjectService analyzeProjectService;


    @RequestMapping("/")
    public String index() {
        return "index";
    }


    /**
     * Wraps the version text from FileUtil in a 200 response.
     */
    @RequestMapping("/version")
    @ResponseBody
    public ResponseEntity<?> version() {
        return ResponseEntity.ok(FileUtil.getFullVersion());
    }


    /**
     * Spring serializes the returned list to JSON, and any exception from loadResults propagates
     * to its error handling.
     */
    @RequestMapping(value = "/field.json", produces = "application/json")
    @ResponseBody
    public List<ImportConfig> convertFields() throws Exception {
        return analyzeProjectService.loadResults();
    }

}
