package com.dranero.reactnative.rntyson.tyson
