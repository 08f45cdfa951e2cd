/*
 * Provides static helpers for tiled map data. One helper splits a map extent at one zoom level
 * into square blocks of tiles, clipped to the requested area, and another chooses the block side
 * from the size of the tile range. The split converts the extent to a tile row and column range,
 * snaps it to block boundaries, converts each block back to world coordinates and intersects it
 * with the input extent. A third helper opens a tile dataset from a dataset description. It
 * handles MongoDB raster tile datasets and WMTS raster tile services, and throws for anything
 * else.
 */
package com.garralin.webstore.datamodel.util;

import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.constant.ServiceFormatEnum;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.ServiceDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TileDatasetDTO;
import com.garralin.adf.gis.geosrv.ServiceType;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileType;
import com.garralin.adf.gis.tile.meta.MapExtent;
import com.garralin.adf.gis.tile.meta.TileRange;
import com.garralin.adf.gis.tile.meta.TileSchema;
import com.garralin.adf.gis.tile.meta.TileTransform;
import com.garralin.adf.gis.tile.mongo.MongoTileDataSource;
import com.garralin.adf.gis.tile.wmts.WMTSTileDataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class TileUtil {

    /**
     * 获取系列切片范围
     * @param tileSchema 瓦片方案
     * @param level      层级
     * @param totalExtent   地图空间参考系下的四至范围
     * @return  按切片块划分后的范围列表
     */
    public static List<MapExtent> parseToBundleMultiPartExtent(TileSchema tileSchema, int level, MapExtent totalExtent) {
        //根据范围获取瓦片起始行列号
        TileRange tileRange= TileTransform.worldToTile(totalExtent, level, tileSchema);
        //起始行
        int startRow =tileRange.getFirstRow();
        //计算结束行
        int endRow = tileRange.getFirstRow() + tileRange.getRowCount() -1;
        //起始列
        int startCol = tileRange.getFirstCol();
        //结束列
        int endCol = tileRange.getFirstCol() + tileRange.getColCount() - 1;

        // The block indices below are tile indices divided by this side, so block b covers tiles
        // b*side through b*side+side-1.
        int tilePreCount=getTilePreCount(tileRange);

        //行列按照切片大小调整成块的分块
        int bundleStartCol = startCol / tilePreCount;
        // Integer division snaps outward: with side 64, columns 100 to 300 give blocks 1 to 4, so
        // the first and last blocks reach past the requested columns and are clipped below.
        int bundleEndCol = endCol / tilePreCount;

        int bundleStartRow = startRow / tilePreCount;
        int bundleEndRow = endRow / tilePreCount;
        List<MapExtent> tileExtents=new ArrayList<>();

        //根据切片块的大小,组合
        for(int col=bundleStartCol;col<=bundleEndCol;col++){
            for(int row=bundleStartRow;row<=bundleEndRow;row++) {

                // Each block is a full side-by-side square starting at its snapped corner, even
                // where it spills outside the requested tile range.
                TileRange range=new TileRange(col*tilePreCount,row*tilePreCount,tilePreCount,tilePreCount);

                //根据行列号获取图层范围
                MapExtent subExtent = TileTransform.tileToWorld(range, level, tileSchema);

                /*
                 * 在这里将根据要求切出来的范围和图层范围继续叠加,防止超出图层范围
                 * */
                double minX = Math.max(subExtent.getMinX().doubleValue(), totalExtent.getMinX().doubleValue());
                double minY = Math.max(subExtent.getMinY().doubleValue(), totalExtent.getMinY().doubleValue());
                double maxX = Math.min(subExtent.getMaxX().doubleValue(), totalExtent.getMaxX().doubleValue());
                double maxY = Math.min(subExtent.getMaxY().doubleValue(), totalExtent.getMaxY().doubleValue());
                // The intersection goes through double, so each BigDecimal carries the exact
                // binary value of its double rather than a rounded decimal.
                MapExtent rangeExtent = new MapExtent();
                rangeExtent.setMinX(new BigDecimal(minX));
                rangeExtent.setMinY(new BigDecimal(minY));
                rangeExtent.setMaxX(new BigDecimal(maxX));
                rangeExtent.setMaxY(new BigDecimal(maxY));
                // An empty or zero-width intersection fails the whole call instead of skipping
                // that block.
                if (rangeExtent.getMinX().doubleValue() >= rangeExtent.getMaxX().doubleValue()
                        || rangeExtent.getMinY().doubleValue() >= rangeExtent.getMaxY().doubleValue()) {
                    throw new RuntimeException(String.format("级别%d的范围%s处理出错。", level, totalExtent.toString()));
                }
                tileExtents.add(rangeExtent);
            }
        }
        return tileExtents;
    }

    //获得切片块的边长(块的形状为正方形)
    public static int getTilePreCount(TileRange tileRange) {
        // Candidate sides are tried from largest to smallest, and the first one for which
        // (rows+cols)/side exceeds 4 is kept. If none does, 64 is returned. For example, 300 rows
        // plus 300 columns gives 0, 1, 2 and 4 for the first four sides, then 9 at 64, so 64 is
        // chosen. A range of 3000 plus 3000 gives 5 at 1024, so 1024 is chosen.
        int[]tilePreCountArray={1024,512,256,128,64};
        int tilePreCount=tilePreCountArray[0];
        //按4份划分
        int threadCount=4;
        for(int i:tilePreCountArray){
            tilePreCount=i;
            if((tileRange.getRowCount()+tileRange.getColCount())/tilePreCount>threadCount){
                break;
            }
        }
        return tilePreCount;
    }

    public static ITileDataset convertTileDataset(DatasetDTO datasetDTO){
        // Dispatch is on the DTO's type code; a DTO whose runtime class does not match that code
        // fails at the cast with ClassCastException.
        DatasetTypeEnum datasetType=DatasetTypeEnum.getByValue(datasetDTO.getType());

        switch (datasetType){
            case TileDataset:
                TileDatasetDTO tileDatasetDTO = (TileDatasetDTO) datasetDTO;
                //MongoDB栅格瓦片数据集
                if (tileDatasetDTO.getTileType() == TileType.RasterTile.getValue() &&
                        datasetDTO.getDataSource().getDataSourceType() == DataSourceTypeEnum.MongoDB.getValue()) {
                    MongoTileDataSource mongoTileDataSource = new MongoTileDataSource(datasetDTO.getDataSource().getUrl(), datasetDTO.getDataSource().getUserName(), datasetDTO.getDataSource().getPassword());
                    // A false result from connect() is turned into an exception that names the
                    // URL.
                    if (!mongoTileDataSource.connect()) {
                        throw new RuntimeException(datasetDTO.getDataSource().getUrl() + "连接失败");
                    }
                    ITileDataset tileDataset = mongoTileDataSource.getDataset(datasetDTO.getName());
                    // When the named dataset is missing, the data source is closed before
                    // throwing; on success it is not closed here.
                    if (tileDataset == null) {
                        mongoTileDataSource.close();
                        throw new RuntimeException(datasetDTO.getName() + " 瓦片数据集打开失败");
                    }
                    return tileDataset;
                }
                break;
            case ServiceDataset:
                ServiceDatasetDTO serviceDatasetDTO = (ServiceDatasetDTO) datasetDTO;
                //瓦片服务数据集
                if (serviceDatasetDTO.getServiceType() == ServiceType.RasterTileService.getValue() && Integer.valueOf(ServiceFormatEnum.WMTS.getValue()).equals(serviceDatasetDTO.getServiceFormat())) {
                    WMTSTileDataSource wmtsTileDataSource = new WMTSTileDataSource(serviceDatasetDTO.getServiceUrl());
                    if (!wmtsTileDataSource.connect()) {
                        throw new RuntimeException(serviceDatasetDTO.getServiceUrl() + "连接失败");
                    }
                    List<ITileDataset> tileDatasetList = wmtsTileDataSource.getDatasets();
                    // A null or empty layer list from the service is treated as a failure.
                    if (tileDatasetList == null || tileDatasetList.size() == 0) {
                        throw new RuntimeException("未读取到wmts服务图层");
                    }
                    // Only the first layer reported by the WMTS service is returned.
                    return tileDatasetList.get(0);
                }
                break;
            default:
                break;
        }
        // Reached for unsupported dataset types, and for tile or service datasets whose tile type,
        // data source type or service format matched neither branch above.
        throw new RuntimeException("不支持的数据集类型："+datasetType);
    }
}
