package com.garralin.adf.gis.geosrv.vtile;

import com.garralin.adf.gis.geosrv.IGeoServer;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's client of a vector tile server. It renders nothing: each update-tile
 * task it is asked for is recorded and logged.
 */
public class VTileServer implements IGeoServer {
    private static final Logger log = LoggerFactory.getLogger(VTileServer.class);

    private final String name;
    private final List<UpdateTileTask> updateTileTasks = new CopyOnWriteArrayList<>();

    public VTileServer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void createUpdateTileTask(String serviceName, String geometryWkt, Date updateTime) {
        updateTileTasks.add(new UpdateTileTask(serviceName, geometryWkt, updateTime));
        log.info("update-tile task on {}: service {}, time {}, extent {}", name, serviceName, updateTime, geometryWkt);
    }

    /**
     * The update-tile tasks recorded so far, oldest first.
     */
    public List<UpdateTileTask> getUpdateTileTasks() {
        return List.copyOf(updateTileTasks);
    }

    /**
     * One recorded update-tile task.
     */
    @Data
    @AllArgsConstructor
    public static class UpdateTileTask {
        private String serviceName;
        private String geometryWkt;
        private Date updateTime;
    }
}
