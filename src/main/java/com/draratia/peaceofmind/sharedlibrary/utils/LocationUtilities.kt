/*
 * Groups GPS samples into location clusters in one greedy pass. The first sample seeds a cluster,
 * and each later sample joins the nearest existing cluster or starts a new one. Nearness is the
 * mean distance from the sample to every member, measured by getDistanceBetweenPointsMeters
 * without altitude.
 */
package com.draratia.peaceofmind.sharedlibrary.utils

import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageGPS

class LocationUtilities (
  private val appLogger: AppLogger
) {
  
  fun convertGPSHistoryToClusters( list: List<DataMessageGPS>,
                                   minDistanceNewClusterMeters: Int ): ArrayList<ArrayList<DataMessageGPS>> {
    
    var listLocationClusters = arrayListOf<ArrayList<DataMessageGPS>>()
    // list.first() throws on an empty list, so callers must pass at least one sample.
    createNewLocationCluster( listLocationClusters, list.first() )
    var avgDist: Double
    var indexOfCloseList = 0
    var minDistance: Double
    
    for( location in list.subList(1, list.size) ) {
      minDistance = Double.MAX_VALUE
      
      for((index, cluster) in listLocationClusters.withIndex() ) {
        avgDist = getAvgDistBetweenPointAndListMeters( location, cluster )
        if( avgDist < minDistance ) {
          minDistance = avgDist
          indexOfCloseList = index
        }
      }
      
      // E.g. with a 50 m threshold, averages of 30 m and 80 m put the sample in the first cluster;
      // if every average is 50 m or more, a new cluster is opened.
      if( minDistance < minDistanceNewClusterMeters) {
        listLocationClusters[indexOfCloseList].add( location )
      } else {
        createNewLocationCluster( listLocationClusters, location )
      }
    }
    return listLocationClusters
  }
  
  private fun createNewLocationCluster( listOfClusters: ArrayList<ArrayList<DataMessageGPS>>, firstNode: DataMessageGPS ) {
    var list = arrayListOf<DataMessageGPS>()
    list.add( firstNode )
    listOfClusters.add(list)
  }
  
  private fun getAvgDistBetweenPointAndListMeters( point: DataMessageGPS, list: ArrayList<DataMessageGPS> ): Double {
    var sum = 0.0
    for( listData in list ) {
      sum += getDistanceBetweenPointsMeters( listData, point )
    }
    return if( list.size == 0 ) 0.0 else sum / list.size.toDouble()
  }
}
