package kd.tmc.test;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.standin.Runner;

/** Runs a scenario (JSON, single quotes allowed) through the runner, in-process. */
public final class Play {

    private Play() {
    }

    public static Runner.Run run(String scenario) {
        try {
            return Runner.run(JSON.parseObject(scenario, Feature.OrderedField, Feature.AllowSingleQuotes), Paths.get("src/test/resources"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Whether some line of the list contains the text. */
    public static boolean has(java.util.List<String> lines, String text) {
        for (String line : lines) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
