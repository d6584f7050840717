package com.drataro.tv.data
