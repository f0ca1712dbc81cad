// Stand-in for the host platform: the start. Reads one scenario file, runs its request through
// the host's pipelines and prints the outcome as JSON.
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class HostMain {
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: HostMain <scenario.json>");
            System.exit(2);
        }
        JSONObject scenario = JSON.parseObject(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8));
        Host host = Scenario.load(scenario);
        JSONObject outcome = Scenario.run(host, scenario.getJSONObject("request"));
        System.out.println(JSON.toJSONString(outcome, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
    }
}
