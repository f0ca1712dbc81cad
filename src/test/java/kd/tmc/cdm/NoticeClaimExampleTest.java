/*
 * Builds a host from the scenario in examples/noticeclaim.json, runs its request and checks the
 * outcome. Only bill 1 succeeds, one message goes to users 11 and 12, the first cdm_receivablebill
 * row ends with rectype "6", and exactly one cas_recbill row is stored.
 */
package kd.tmc.cdm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;

/** The README's example scenario gives the claim's real outcome. */
class NoticeClaimExampleTest {
    @Test
    void exampleScenarioPushesNotifiesAndMarksTheDraft() throws Exception {
        JSONObject scenario = JSON.parseObject(Files.readString(Path.of("examples/noticeclaim.json")));
        Host host = Scenario.load(scenario);
        JSONObject out = Scenario.run(host, scenario.getJSONObject("request"));
        // Arrays are compared as JSON text, so order counts: [12,11] would fail.
        assertEquals("[1]", out.getJSONArray("successIds").toJSONString());
        assertEquals("[11,12]", out.getJSONArray("sent").getJSONObject(0).getJSONArray("userIds").toJSONString());
        assertEquals("6", out.getJSONObject("rows").getJSONArray("cdm_receivablebill").getJSONObject(0).getString("rectype"));
        assertEquals(1, out.getJSONObject("rows").getJSONArray("cas_recbill").size());
    }
}
